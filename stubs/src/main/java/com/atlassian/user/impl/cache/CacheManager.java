package com.atlassian.user.impl.cache;

/**
 * Stand-in (not served by any registry): gives the cache of a name.
 */
public interface CacheManager
{
    Cache getCache(String name);
}
