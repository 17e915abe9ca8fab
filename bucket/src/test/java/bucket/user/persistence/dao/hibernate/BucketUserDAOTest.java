/*
 * Exercises BucketUserDAO's save, lookups by name and by name and group, listing, update and
 * delete within one transaction. It also checks how lookups by name use the username cache from
 * Host's cache manager.
 */
package bucket.user.persistence.dao.hibernate;

import bucket.Host;
import bucket.cache.CacheManager;

import com.opensymphony.user.provider.hibernate.entity.HibernateUser;
import com.opensymphony.user.provider.hibernate.impl.HibernateGroupImpl;
import com.opensymphony.user.provider.hibernate.impl.HibernateUserImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.*;

public class BucketUserDAOTest
{
    private BucketUserDAO dao = new BucketUserDAO();
    private TransactionStatus transaction;

    @Before
    public void begin() throws Exception
    {
        Host.start();
        // setSessionFactory runs before every test, after Host.start has built the factory.
        dao.setSessionFactory(Host.sessionFactory);
        transaction = Host.begin();
    }

    @After
    public void commit()
    {
        Host.commit(transaction);
    }

    private HibernateUserImpl user(String name, String password)
    {
        HibernateUserImpl user = new HibernateUserImpl();
        user.setName(name);
        user.setPassword(password);
        return user;
    }

    @Test
    public void savesFindsUpdatesAndDeletesUsers()
    {
        HibernateGroupImpl group = new HibernateGroupImpl();
        group.setName("dao-devs");
        dao.getHibernateTemplate().save(group);
        HibernateUserImpl alice = user("dao-alice", "secret");
        alice.addGroup(group);
        assertTrue(dao.saveUser(alice));
        HibernateUserImpl bob = user("dao-bob", "pw");
        assertTrue(dao.saveUser(bob));

        assertEquals(alice.getId(), dao.findUserByUsername("dao-alice").getId());
        // the cache now holds the id, and a cached id is what the next lookup loads
        Object cached = Host.cacheManager.getCache(CacheManager.CACHE_KEY_USER_DAO_USERNAME).get("dao-alice");
        // The cache stores the user's id as a Long under the username.
        assertEquals(new Long(alice.getId()), cached);
        // Planting another user's id under this name and getting that user back shows that the
        // lookup loads whatever id the cache holds, without checking the name.
        Host.cacheManager.getCache(CacheManager.CACHE_KEY_USER_DAO_USERNAME).put("dao-alice", new Long(bob.getId()));
        assertEquals("dao-bob", dao.findUserByUsername("dao-alice").getName());

        assertEquals("dao-alice", dao.findUserByUsernameAndGroupname("dao-alice", "dao-devs").getName());
        // The second user never joined the group, so the combined lookup returns null.
        assertNull(dao.findUserByUsernameAndGroupname("dao-bob", "dao-devs"));
        // The count is at least two rather than exactly two, since other tests may have saved
        // users in the shared database.
        assertTrue(dao.findUsers().size() >= 2);

        // updating evicts the cached id
        alice.setPassword("changed");
        assertTrue(dao.updateUser(alice));
        HibernateUser found = dao.findUserByUsername("dao-alice");
        assertEquals(alice.getId(), found.getId());
        assertTrue(found.authenticate("changed"));

        // deleteUserByUsername returns the number of rows removed: one the first time, and zero
        // once the user is gone.
        assertEquals(1, dao.deleteUserByUsername("dao-alice"));
        assertNull(dao.findUserByUsername("dao-alice"));
        assertEquals(0, dao.deleteUserByUsername("dao-alice"));
    }
}
