package com.atlassian.bamboo.command;

import com.atlassian.bamboo.build.logger.BuildLogger;

import java.io.InputStream;
import java.util.Collection;

/**
 * Stand-in for the build server's pump of an error stream: its lines go to the error log.
 */
public class ErrorStreamToListPumper extends StreamToListPumper {
    public ErrorStreamToListPumper(InputStream inputStream, Collection<String> lines, BuildLogger buildLogger, String planKey) {
        super(inputStream, lines, buildLogger, planKey);
    }

    protected void log(String line) {
        buildLogger.addErrorLogEntry(line);
    }
}
