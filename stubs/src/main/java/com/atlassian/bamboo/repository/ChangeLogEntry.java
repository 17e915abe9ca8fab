package com.atlassian.bamboo.repository;

import java.util.Date;

/**
 * Stand-in for the build server's change log entry.
 */
public interface ChangeLogEntry {
    void addFile(ChangeLogFile file);

    void setDate(Date date);

    void setAuthor(String author);
}
