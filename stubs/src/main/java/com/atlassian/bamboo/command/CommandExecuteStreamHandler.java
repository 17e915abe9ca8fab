package com.atlassian.bamboo.command;

import com.atlassian.bamboo.build.logger.BuildLogger;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the build server's handler of a command process's streams. The subclass sets the
 * pump threads for the output and error streams.
 */
public class CommandExecuteStreamHandler {
    protected BuildLogger buildLogger;
    protected String planKey;
    protected Thread outputThread;
    protected Thread errorThread;

    public CommandExecuteStreamHandler(BuildLogger buildLogger, String planKey) {
        this.buildLogger = buildLogger;
        this.planKey = planKey;
    }

    /**
     * Nothing is written to the process, so its input is closed and it never waits on it.
     */
    public void setProcessInputStream(OutputStream outputStream) throws IOException {
        outputStream.close();
    }
}
