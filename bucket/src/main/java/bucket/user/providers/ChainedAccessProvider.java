/*
 * Adds group membership calls to the chain of delegates, each of which is cast to AccessProvider.
 * Membership changes go to the first delegate that handles the group name, while membership checks
 * and listings consult every delegate in chain order.
 */
package bucket.user.providers;

import com.atlassian.user.impl.cache.Cache;
import com.opensymphony.user.provider.AccessProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Category;

/**
 * An access provider over a chain of delegate access providers. Group calls go to the delegate
 * that handles the group.
 */
public class ChainedAccessProvider extends ChainedUserProvider implements AccessProvider
{
    // ------------------------------------------------------------------------------------------------- Type Properties
    private static final Category log = Category.getInstance(ChainedAccessProvider.class);

    // ---------------------------------------------------------------------------------------------------------- Access Provider
    public boolean addToGroup(String username, String groupname)
    {
        // Returns false without touching any delegate when no delegate handles the group.
        AccessProvider provider = (AccessProvider) getProvider(groupname);
        return provider != null && provider.addToGroup(username, groupname);
    }

    public boolean removeFromGroup(String username, String groupname)
    {
        AccessProvider provider = (AccessProvider) getProvider(groupname);
        return provider != null && provider.removeFromGroup(username, groupname);
    }

    public boolean inGroup(String username, String groupname)
    {
        // Unlike addToGroup, this asks every delegate, not only the one handling the group, and
        // stops at the first that reports membership.
        for (Iterator iterator = providers.iterator(); iterator.hasNext();)
        {
            if (((AccessProvider) iterator.next()).inGroup(username, groupname))
                return true;
        }
        return false;
    }

    public List listGroupsContainingUser(String username)
    {
        List result = new ArrayList();
        // Concatenates the delegates' lists in chain order without removing duplicates, so a group
        // reported by two delegates appears twice.
        for (Iterator iterator = providers.iterator(); iterator.hasNext();)
        {
            result.addAll(((AccessProvider) iterator.next()).listGroupsContainingUser(username));
        }
        return result;
    }

    public List listUsersInGroup(String groupname)
    {
        List result = new ArrayList();
        for (Iterator iterator = providers.iterator(); iterator.hasNext();)
        {
            result.addAll(((AccessProvider) iterator.next()).listUsersInGroup(groupname));
        }
        return result;
    }

    /**
     * Empties the cache. A failure is logged.
     */
    protected void flushCache(Cache cache)
    {
        // Any exception from removeAll is logged and swallowed, so the caller carries on.
        try
        {
            cache.removeAll();
        }
        catch (Exception e)
        {
            log.error(e);
        }
    }
}
