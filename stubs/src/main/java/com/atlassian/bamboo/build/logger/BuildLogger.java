package com.atlassian.bamboo.build.logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the build server's log of one plan: keeps its lines, errors marked.
 */
public class BuildLogger {
    private final List<String> lines = new ArrayList<String>();

    public synchronized void addBuildLogEntry(String line) {
        lines.add(line);
    }

    public synchronized void addErrorLogEntry(String line) {
        lines.add("error: " + line);
    }

    public synchronized List<String> getBuildLog() {
        return new ArrayList<String>(lines);
    }
}
