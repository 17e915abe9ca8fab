package com.atlassian.bamboo.build.logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the build server's logger manager: one BuildLogger a plan.
 */
public class BuildLoggerManager {
    private final Map<String, BuildLogger> loggers = new HashMap<String, BuildLogger>();

    public synchronized BuildLogger getBuildLogger(String planKey) {
        BuildLogger logger = loggers.get(planKey);
        if (logger == null) {
            logger = new BuildLogger();
            loggers.put(planKey, logger);
        }
        return logger;
    }
}
