package com.atlassian.bamboo.author;

/**
 * Stand-in for the build server's author of a commit.
 */
public class AuthorImpl {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
