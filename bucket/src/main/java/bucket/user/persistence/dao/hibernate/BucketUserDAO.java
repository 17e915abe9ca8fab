/*
 * Data access for Hibernate-mapped users, with a username-to-id cache in front of lookup by name.
 * findUserByUsername fills the cache from a query. deleteUserByUsername, updateUser and saveUser
 * each evict the entry for the name they touch, so the next lookup queries again instead of
 * reusing an id taken before the change. The cache is fetched lazily from the container component
 * "cacheManager" and kept in a field for later calls. Queries and writes go through the Spring
 * Hibernate template inherited from HibernateDaoSupport.
 */
package bucket.user.persistence.dao.hibernate;

import bucket.cache.CacheManager;

import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.impl.cache.Cache;
import com.opensymphony.user.provider.hibernate.dao.HibernateQueries;
import com.opensymphony.user.provider.hibernate.dao.HibernateUserDAO;
import com.opensymphony.user.provider.hibernate.entity.HibernateGroup;
import com.opensymphony.user.provider.hibernate.entity.HibernateUser;
import com.opensymphony.user.provider.hibernate.impl.HibernateUserImpl;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Hibernate;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.orm.hibernate.HibernateCallback;
import org.springframework.orm.hibernate.SessionFactoryUtils;
import org.springframework.orm.hibernate.support.HibernateDaoSupport;

/**
 * This DAO also uses the Cache interface from the
 * atlassian-user-engine, obtained from the container component
 * "cacheManager".
 * 
 * The cache key is a username and the value is the id of the HibernateUser.
 */
public class BucketUserDAO extends HibernateDaoSupport implements HibernateUserDAO
{

    /**
     * Logger.
     */
    protected Log log = LogFactory.getLog(this.getClass());

    // ------------------------------------------------------------ Configuration
    
    private Cache userCache;
    
    // -------------------------------------------------------------- Constructor
    
    public BucketUserDAO()
    {
    }

    // ----------------------------------------------------------- Methods

    private Cache getCache() {
        // Looked up only on the first call; later calls reuse the field, so the container must be
        // set up before any method that touches the cache runs.
        if (userCache == null) {
            CacheManager cacheManager = (CacheManager) ContainerManager.getInstance().getContainerContext().getComponent("cacheManager");
            userCache = cacheManager.getCache(CacheManager.CACHE_KEY_USER_DAO_USERNAME);
        }
        return userCache;
    }

    public List findUsers()
    {
        // Returns every user the shared all-users query matches, with no caching.
        return getHibernateTemplate().find(HibernateQueries.ALL_USERS);
    }

    /*
     * This finder method uses the cache to store results.
     */
    public HibernateUser findUserByUsername(final String username) {
        // get from cache
        Object element = getCache().get(username);
        // A hit holds the user's id, so the entity is loaded by primary key rather than by a name
        // query.
        if (element != null) {
            Long userId = (Long) element;
            return (HibernateUser) getHibernateTemplate().get(HibernateUserImpl.class, userId);
        } else {
            List ret = getHibernateTemplate().executeFind(new HibernateCallback() {
                public Object doInHibernate(Session session) throws HibernateException {
                    Query queryObject = session.createQuery(HibernateQueries.USER_BY_USERNAME);
                    // Marks the query cacheable in Hibernate's query cache, which is separate from
                    // the username cache used above.
                    queryObject.setCacheable(true);

                    // Applies the timeout of any current Spring-managed transaction to this query.
                    SessionFactoryUtils.applyTransactionTimeout(queryObject,
                        getSessionFactory());

                    // The query has one positional parameter, the username.
                    queryObject.setString(0, username);

                    return queryObject.list();
                }
            });
            HibernateUser result = null;
            // Only the first row is used if the query returns several.
            if (!ret.isEmpty()) {
                result = (HibernateUser) ret.get(0);
            }
            // Records the outcome under the name: the user's id on a match, null otherwise.
            if (result == null) {
                getCache().put(username, null);
            } else {
                getCache().put(username, new Long(result.getId()));
            }
            return result;
        }
    }

    public int deleteUserByUsername(String username)
    {
        // Loads every user with this exact name, so duplicates are detached, deleted together and
        // counted in the result.
        List userByUserNameList = getHibernateTemplate().find("select distinct hibuser from com.opensymphony.user.provider.hibernate.entity.HibernateUser as hibuser where hibuser.name = ?", username, Hibernate.STRING);

        // Detach the users from their groups before deleting them
        for (int i = 0; i < userByUserNameList.size(); i++)
        {
            HibernateUser hibernateUser = (HibernateUser) userByUserNameList.get(i);
            // Remove us from all the groups we belong to
            Iterator iter = hibernateUser.getGroupList().iterator();
            while (iter.hasNext()) {
                hibernateUser.removeGroup((HibernateGroup) iter.next());
            }
        }

        try
        {
            getCache().remove(username);
        }
        catch (Exception e)
        {
            // A failed eviction is only logged, so the delete still goes ahead.
            log.error(e);
        }

        if (userByUserNameList.size() > 0)
        {
            getHibernateTemplate().deleteAll(userByUserNameList);
            // Example: two rows named "bob" give 2; no rows give 0, and no delete is issued.
            return userByUserNameList.size();
        }
        else
        {
            return 0;
        }
    }

    /*
     * Evicts the cached entry for this username before saving the user.
     */
    public boolean updateUser(HibernateUser user)
    {

        try
        {
            // turn right around and flush the cache for this username
            getCache().remove(user.getName());
        }
        catch (Exception e)
        {
            // something went wrong with the cache
            log.error(e);
        }

        // Always reports true; a failure surfaces as an exception from the template rather than as
        // a false return.
        getHibernateTemplate().saveOrUpdate(user);
        return true;
    }

    public HibernateUser findUserByUsernameAndGroupname(final String userName, final String groupName)
    {
        List results = getHibernateTemplate().executeFind(new HibernateCallback()
        {
            public Object doInHibernate(Session session) throws HibernateException
            {
                // Binds the username to the first positional parameter and the group name to the
                // second.
                Query queryObject = session.createQuery(HibernateQueries.USER_BY_USERNAME_AND_GROUPNAME);
                queryObject.setCacheable(true);

                SessionFactoryUtils.applyTransactionTimeout(queryObject,
                        getSessionFactory());

                queryObject.setString(0, userName);
                queryObject.setString(1, groupName);

                return queryObject.list();
            }
        });

        // Null means no user with this name is in the named group; otherwise the first match is
        // returned.
        if (results.size() == 0)
        {
            return null;
        }
        else
        {
            return (HibernateUser) results.get(0);
        }
    }

    
    public boolean saveUser(HibernateUser user)
    {
        // Eviction is skipped for a null user, but the save call still receives it.
        if (user != null) {
            try
            {
                getCache().remove(user.getName());
            }
            catch (Exception e)
            {
                log.error(e);
            }
        }
        Serializable id = getHibernateTemplate().save(user);
        // True when Hibernate returned an identifier for the saved row.
        return (id != null);
    }

}
