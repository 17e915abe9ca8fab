package com.atlassian.bamboo.v2.build.agent.capability;

/**
 * Stand-in for the build server's capabilities of an agent; the commands only hand it on.
 */
public interface ReadOnlyCapabilitySet {
}
