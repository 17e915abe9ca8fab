/*
 * Caching wrapper over a chained credentials provider that remembers whether a name is handled.
 * Entries are keyed by the lowercased name, so names that differ only in case share one entry.
 * Lookups read the cache without a lock. On a miss they ask the delegate and store the answer
 * under the cache's own lock, the same lock create and remove hold while changing the delegate and
 * the entry. The cache comes from a container-supplied or injected cache manager and must be set
 * through init or setCacheManager before handles, create or remove run.
 */
package bucket.user.providers;

import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Caching;
import com.atlassian.user.impl.cache.Cache;
import com.atlassian.user.impl.cache.CacheManager;
import com.opensymphony.util.TextUtils;

import java.util.Properties;

import org.apache.log4j.Category;

/**
 * A chained credentials provider that caches handles() lookups by lowercased name.
 */
public class CachingCredentialsProvider extends ChainedCredentialsProvider implements Caching
{
    // ------------------------------------------------------------------------------------------------- Type Properties
    private static final Category log = Category.getInstance(CachingCredentialsProvider.class);

    // ---------------------------------------------------------------------------------------------------- Properties
    private Cache handlesCache;

    /**
     * Set either from the container in init or through setCacheManager.
     */
    protected CacheManager cacheManager;

    // ------------------------------------------------------------ Initialization Methods

    /**
     * Initialization
     * @param properties - passed on to the chained provider.
     */
    public boolean init(Properties properties)
    {
        boolean init = super.init(properties);

        // Without a running container or a registered cacheManager, init leaves the cache unset.
        if (ContainerManager.isContainerSetup() && ContainerManager.getComponent("cacheManager") != null) {
            cacheManager = (CacheManager) ContainerManager.getComponent("cacheManager");
            initCaches();
        }
        return init;
    }


    // ---------------------------------------------------------------------------------------------------------- Access Provider
    /**
     * Tests to see if the user exists in the delegate.
     */
    public boolean handles(String accessorName) {
        // TextUtils.noNull makes the key null-safe, while the delegate still receives the original
        // name.
        final String lowercasedName = TextUtils.noNull(accessorName).toLowerCase();

        try
        {
            Object element = handlesCache.get(lowercasedName);

            // Only a stored Boolean counts as a hit; a cache error falls through to the delegate.
            if (element != null)
            {
                Boolean result = (Boolean) element;

                if (log.isDebugEnabled())
                {
                    log.debug("Found cached handles() lookup for " + lowercasedName);
                }
                return result.booleanValue();
            }
        }
        catch (Exception e)
        {
            log.error("Error accessing handlesCache:" + e, e);
            // something went wrong with the cache
        }

        boolean result;
        // Holding the lock across the delegate call and the put stops an answer read before a
        // concurrent create or remove from overwriting the entry they set.
        synchronized (handlesCache)
        {
            result = super.handles(accessorName);
            handlesCache.put(lowercasedName, Boolean.valueOf(result));
        }

        if (log.isDebugEnabled())
        {
            log.debug("Caching handles() result for " + lowercasedName);
        }

        return result;
    }

    /**
     * Creates the user in the delegate.
     */
    public boolean create(String accessorName)
    {
        final String lowercasedName = TextUtils.noNull(accessorName).toLowerCase();
        // The eviction and the create happen under one lock, so no lookup can cache a pre-create
        // answer in between.
        synchronized (handlesCache)
        {
            // get rid of a possibly invalid handles result
            try
            {
                handlesCache.remove(lowercasedName);
            }
            catch (Exception e)
            {
                log.error(e);
            }
            return super.create(accessorName);
        }
    }

    /**
     * Removes the user from the delegate.
     */
    public boolean remove(String accessorName)
    {
        final String lowercasedName = TextUtils.noNull(accessorName).toLowerCase();
        synchronized (handlesCache)
        {
            // mark the user as not handled before removing it
            try
            {
                log.debug("Updating Cache in advance to say user is removed");
                // Until the delegate finishes, concurrent readers see the name as not handled.
                handlesCache.put(lowercasedName, false);
            }
            catch (Exception e)
            {
                log.error(e);
            }
            boolean result;
            try {
                result = super.remove(accessorName);
            } finally {
                // Ensure that cache is right even if super fails.
                boolean newHandlesValue = super.handles(accessorName);
                handlesCache.put(lowercasedName, newHandlesValue);
                if (log.isDebugEnabled()) {
                    log.debug("new handles value for " + accessorName + " is " + newHandlesValue);
                }
            }
            return result;
        }
    }

    /**
     * Flushes the memory cache
     */
    public void flushCaches()
    {
        try
        {
            // A cache error is logged, and the delegate's caches are still flushed.
            handlesCache.removeAll();
        }
        catch (Exception e)
        {
            log.error(e);
        }
        
        super.flushCaches();
    }

    
    // -------------------------------------------------------------- IOC, container Property injection methods

    public void setCacheManager(CacheManager cacheManager)
    {
        this.cacheManager = cacheManager;
        // Re-reads the cache from the new manager.
        initCaches();
    }

    private void initCaches()
    {
        if (cacheManager != null)
        {
            // A null manager leaves any existing cache unchanged.
            this.handlesCache= cacheManager.getCache(bucket.cache.CacheManager.CACHE_KEY_CREDENTIALS_PROVIDER);
        }
    }

}
