/*
 * Hands out named caches, one per name, made on the first request and reused after that; the
 * constants are cache names that callers, such as the user DAO test, look up.
 */
package bucket.cache;

import com.atlassian.user.impl.cache.Cache;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache manager the host registers as the container component "cacheManager". Each name
 * gets one cache, made on first use.
 */
public class CacheManager implements com.atlassian.user.impl.cache.CacheManager
{
    public static final String CACHE_KEY_USER_DAO_USERNAME = "bucket.user.persistence.dao.hibernate.BucketUserDAO.username";
    public static final String CACHE_KEY_ACCESS_PROVIDER_HANDLES = "bucket.user.providers.CachingAccessProvider.handles";
    public static final String CACHE_KEY_ACCESS_PROVIDER_IN_GROUP = "bucket.user.providers.CachingAccessProvider.inGroup";
    public static final String CACHE_KEY_CREDENTIALS_PROVIDER = "bucket.user.providers.CachingCredentialsProvider.handles";

    private final Map caches = new HashMap();

    /**
     * Synchronized so that checking the map and inserting a new cache happen as one step, and two
     * threads asking for the same new name still share one Cache.
     */
    public synchronized Cache getCache(String name)
    {
        Cache cache = (Cache) caches.get(name);
        if (cache == null)
        {
            cache = new Cache();
            caches.put(name, cache);
        }
        return cache;
    }
}
