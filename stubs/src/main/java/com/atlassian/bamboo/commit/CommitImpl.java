package com.atlassian.bamboo.commit;

import com.atlassian.bamboo.author.AuthorImpl;
import com.atlassian.bamboo.repository.ChangeLogEntry;
import com.atlassian.bamboo.repository.ChangeLogFile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the build server's commit, filled by a repository's change log parser.
 */
public class CommitImpl implements Commit, ChangeLogEntry {
    private String revision;
    private String changeSet;
    private AuthorImpl author;
    private Date date;
    private String comment;
    private final List<ChangeLogFile> files = new ArrayList<ChangeLogFile>();

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(String changeSet) {
        this.changeSet = changeSet;
    }

    public AuthorImpl getAuthor() {
        return author;
    }

    public void setAuthor(AuthorImpl author) {
        this.author = author;
    }

    public void setAuthor(String name) {
        author = new AuthorImpl();
        author.setName(name);
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<ChangeLogFile> getFiles() {
        return files;
    }

    public void addFile(ChangeLogFile file) {
        files.add(file);
    }
}
