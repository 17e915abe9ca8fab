package com.atlassian.user;

/**
 * Stand-in (not served by any registry): a component whose caches can be flushed.
 */
public interface Caching
{
    void flushCaches();
}
