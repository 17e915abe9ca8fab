/*
 * Builds a chain of UserProvider delegates at init time from a comma-separated list of class
 * names, then routes calls through it. Calls about an existing name (handles, remove, load, store)
 * go to the first delegate whose handles accepts the name, so chain order decides which delegate
 * owns a name that several handle. Create is offered to each delegate in turn, and list and
 * flushCaches span every delegate. Before init fills the providers list, the chain is empty and
 * lookups give null or false.
 */
package bucket.user.providers;

import com.opensymphony.user.Entity;
import com.opensymphony.user.provider.UserProvider;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Category;

/**
 * Runs a chain of delegate providers. Their class names are given, comma separated, in the
 * "chain.classes" property passed to init(), and each delegate is init'ed with the same properties.
 */
public abstract class ChainedUserProvider implements UserProvider
{
    // ------------------------------------------------------------------------------------------------- Type Properties
    private static final Category log = Category.getInstance(ChainedUserProvider.class);

    public static final String CHAIN_CLASSES = "chain.classes";

    // ---------------------------------------------------------------------------------------------------- Properties
    protected List providers = new ArrayList();

    // ------------------------------------------------------------ Initialization Methods

    /**
     * Makes and init's each delegate. Returns false when one can't be made or init'ed.
     */
    public boolean init(Properties properties)
    {
        // A missing property becomes an empty string, and blank entries are skipped after
        // trimming, so "a.B, ,c.D" yields two delegates, and a missing property yields none while
        // init still returns true.
        String[] classNames = TextUtils.noNull(properties.getProperty(CHAIN_CLASSES)).split(",");
        boolean result = true;
        for (int i = 0; i < classNames.length; i++)
        {
            String className = classNames[i].trim();
            if (className.length() == 0)
                continue;
            try
            {
                // A class that can't be loaded, instantiated or cast, or whose init returns false,
                // is left out of the chain; the loop goes on with the remaining names, and init
                // reports false.
                UserProvider provider = (UserProvider) Class.forName(className).newInstance();
                if (provider.init(properties))
                    providers.add(provider);
                else
                    result = false;
            }
            catch (Exception e)
            {
                log.error("Unable to make provider " + className, e);
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns the first delegate that handles the name, or null.
     */
    protected UserProvider getProvider(String name)
    {
        for (Iterator iterator = providers.iterator(); iterator.hasNext();)
        {
            UserProvider provider = (UserProvider) iterator.next();
            if (provider.handles(name))
                return provider;
        }
        return null;
    }

    public boolean handles(String name)
    {
        return getProvider(name) != null;
    }

    public boolean create(String name)
    {
        // Does not consult handles: each delegate in chain order is asked to create the name until
        // one returns true.
        for (Iterator iterator = providers.iterator(); iterator.hasNext();)
        {
            if (((UserProvider) iterator.next()).create(name))
                return true;
        }
        return false;
    }

    public boolean remove(String name)
    {
        UserProvider provider = getProvider(name);
        return provider != null && provider.remove(name);
    }

    public boolean load(String name, Entity.Accessor accessor)
    {
        UserProvider provider = getProvider(name);
        return provider != null && provider.load(name, accessor);
    }

    public boolean store(String name, Entity.Accessor accessor)
    {
        UserProvider provider = getProvider(name);
        return provider != null && provider.store(name, accessor);
    }

    public List list()
    {
        List result = new ArrayList();
        for (Iterator iterator = providers.iterator(); iterator.hasNext();)
        {
            // Names from all delegates are concatenated in chain order, and duplicates across
            // delegates are kept.
            result.addAll(((UserProvider) iterator.next()).list());
        }
        return result;
    }

    public void flushCaches()
    {
        for (Iterator iterator = providers.iterator(); iterator.hasNext();)
        {
            ((UserProvider) iterator.next()).flushCaches();
        }
    }
}
