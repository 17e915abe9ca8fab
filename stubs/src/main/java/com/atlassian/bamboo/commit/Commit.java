package com.atlassian.bamboo.commit;

import com.atlassian.bamboo.author.AuthorImpl;
import com.atlassian.bamboo.repository.ChangeLogFile;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the build server's commit: one changeset as the server reads it.
 */
public interface Commit {
    String getRevision();

    String getChangeSet();

    AuthorImpl getAuthor();

    Date getDate();

    String getComment();

    List<ChangeLogFile> getFiles();
}
