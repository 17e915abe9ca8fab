package bucket.user.providers;

import com.atlassian.core.util.PairType;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.Caching;
import com.atlassian.user.impl.cache.Cache;
import com.atlassian.user.impl.cache.CacheManager;

import java.util.Properties;

import org.apache.log4j.Category;

/**
 * A chained access provider that caches handles() and inGroup() lookups.
 */
public class CachingAccessProvider extends ChainedAccessProvider implements Caching
{
    // ------------------------------------------------------------------------------------------------- Type Properties
    private static final Category log = Category.getInstance(CachingAccessProvider.class);

    // ---------------------------------------------------------------------------------------------------- Properties
    private Cache handlesCache;
    private Cache inGroupCache;
    protected CacheManager cacheManager;

    // ------------------------------------------------------------ Initialization Methods

    /**
     * Initialization
     * @param properties - passed on to the chained provider.
     */
    public boolean init(Properties properties)
    {
        boolean init = super.init(properties);

        // The caches are wired here only when the container is running and has a "cacheManager".
        // Otherwise setCacheManager is the only way they get set.
        if (ContainerManager.isContainerSetup() && ContainerManager.getComponent("cacheManager") != null)
        {
            cacheManager = (CacheManager) ContainerManager.getComponent("cacheManager");
            initCaches();
        }
        return init;
    }

    // ---------------------------------------------------------------------------------------------------------- Access Provider
    /**
     * Tests to see if the user exists in the delegate.
     */
    public boolean handles(String accessorName)
    {
        try
        {
            Object element = handlesCache.get(accessorName);

            // Both true and false results are cached. Only a null element counts as a miss.
            if (element != null)
            {
                Boolean result = (Boolean) element;

                if (log.isDebugEnabled())
                {
                    log.debug("Found cached handles() lookup for " + accessorName);
                }
                return result.booleanValue();
            }
        }
        catch (Exception e)
        {
            // A failed cache read falls through to the delegate, so the answer still comes from
            // the chain.
            log.error("Error accessing handlesCache:" + e, e);
            // something went wrong with the cache
        }
        boolean result;
        // The delegate check and the put run under the same lock as create/remove, so an answer
        // taken before their change cannot be cached after their eviction.
        synchronized (handlesCache)
        {
            result = super.handles(accessorName);
            handlesCache.put(accessorName, Boolean.valueOf(result));
        }

        if (log.isDebugEnabled())
        {
            log.debug("Caching handles() result for " + accessorName);
        }
        return result;
    }

    /**
     * Creates the user in the delegate.
     */
    public boolean create(String accessorName)
    {
        // Locking on the cache serialises this eviction and delegate call with remove() and with
        // other creates.
        synchronized (handlesCache)
        {
            // get rid of a possibly invalid handles result
            try
            {
                handlesCache.remove(accessorName);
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
        synchronized (handlesCache)
        {
            // get rid of a possibly invalid handles result
            try
            {
                handlesCache.remove(accessorName);
            }
            catch (Exception e)
            {
                log.error(e);
            }
            return super.remove(accessorName);
        }
    }

    /**
     * Checks to see if the user is an member of the group in the delegate.
     */
    public boolean inGroup(String username, String groupname)
    {
        // Entries are keyed by the (username, groupname) pair. Changing one membership affects
        // only that entry.
        PairType key = new PairType(username, groupname);

        try
        {
            Object element = inGroupCache.get(key);
            if (element != null)
            {
                Boolean result = (Boolean) element;

                if (log.isDebugEnabled())
                {
                    log.debug("Found cached inGroup() lookup for " + key);
                }
                return result.booleanValue();
            }
        }
        catch (Exception e)
        {
            // something went wrong with the cache
            log.error("Error accessing inGroupCache:" + e, e);
        }
        boolean result;
        synchronized (inGroupCache)
        {
            result = super.inGroup(username, groupname);
            inGroupCache.put(key, Boolean.valueOf(result));
        }

        if (log.isDebugEnabled())
        {
            log.debug("Caching inGroup() result for " + key);
        }
        return result;
    }

    public boolean addToGroup(String username, String groupname)
    {
        synchronized (inGroupCache)
        {
            try
            {
                // flush the inGroupCache
                inGroupCache.remove(new PairType(username, groupname));
            }
            catch (Exception e)
            {
                log.error(e);
            }
            return super.addToGroup(username, groupname);
        }
    }

    public boolean removeFromGroup(String username, String groupname)
    {
        synchronized (inGroupCache)
        {
            try
            {
                // flush the inGroupCache
                inGroupCache.remove(new PairType(username, groupname));
            }
            catch (Exception e)
            {
                log.error(e);
            }
            return super.removeFromGroup(username, groupname);
        }
    }

    /**
     * Flushes the memory cache
     */
    public void flushCaches()
    {
        // Both local caches are emptied before the chained providers flush theirs.
        flushCache(handlesCache);
        flushCache(inGroupCache);

        super.flushCaches();
    }

    // -------------------------------------------------------------- IOC, container Property injection methods

    public void setCacheManager(CacheManager cacheManager)
    {
        this.cacheManager = cacheManager;
        // Setting a null manager leaves the existing caches in place.
        initCaches();
    }

    private void initCaches()
    {
        if (cacheManager != null)
        {
            this.handlesCache = cacheManager.getCache(bucket.cache.CacheManager.CACHE_KEY_ACCESS_PROVIDER_HANDLES);
            this.inGroupCache = cacheManager.getCache(bucket.cache.CacheManager.CACHE_KEY_ACCESS_PROVIDER_IN_GROUP);
        }
    }



}
