package com.atlassian.bamboo.command;

import com.atlassian.bamboo.build.logger.BuildLoggerManager;
import com.atlassian.bamboo.v2.build.agent.capability.ReadOnlyCapabilitySet;

import org.apache.tools.ant.types.Commandline;

/**
 * Stand-in for the build server's command base (the server is not rebuilt): the server injects
 * its BuildLoggerManager, and a command builds its command line.
 */
public abstract class Command {
    protected BuildLoggerManager buildLoggerManager;

    public void setBuildLoggerManager(BuildLoggerManager buildLoggerManager) {
        this.buildLoggerManager = buildLoggerManager;
    }

    public abstract Commandline getCommandLine(ReadOnlyCapabilitySet readOnlyCapabilitySet);
}
