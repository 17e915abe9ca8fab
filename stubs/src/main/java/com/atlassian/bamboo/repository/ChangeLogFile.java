package com.atlassian.bamboo.repository;

/**
 * Stand-in for the build server's file of a change log entry, with the revision it changed in.
 */
public class ChangeLogFile {
    private final String name;
    private String revision;

    public ChangeLogFile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }
}
