package com.atlassian.bamboo.v2.build;

/**
 * Stand-in for the build server's context of a build; the commands only hand it on.
 */
public interface BuildContext {
}
