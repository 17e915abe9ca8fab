package com.atlassian.bamboo.command;

import com.atlassian.bamboo.build.logger.BuildLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;

/**
 * Stand-in for the build server's pump: reads a stream's lines into the collection and the
 * build log until the stream ends.
 */
public class StreamToListPumper implements Runnable {
    private final InputStream inputStream;
    private final Collection<String> lines;
    protected final BuildLogger buildLogger;

    public StreamToListPumper(InputStream inputStream, Collection<String> lines, BuildLogger buildLogger, String planKey) {
        this.inputStream = inputStream;
        this.lines = lines;
        this.buildLogger = buildLogger;
    }

    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                synchronized (lines) {
                    lines.add(line);
                }
                log(line);
            }
            reader.close();
        } catch (IOException e) {
            log(e.getMessage());
        }
    }

    protected void log(String line) {
        buildLogger.addBuildLogEntry(line);
    }
}
