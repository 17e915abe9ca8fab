package com.atlassian.bamboo.command;

/**
 * Stand-in for the build server's exception for a command that could not run.
 */
public class CommandException extends Exception {
    public CommandException(String message) {
        super(message);
    }
}
