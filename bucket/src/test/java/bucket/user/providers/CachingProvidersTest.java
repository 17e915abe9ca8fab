package bucket.user.providers;

import bucket.Host;

import com.opensymphony.user.provider.memory.MemoryAccessProvider;
import com.opensymphony.user.provider.memory.MemoryCredentialsProvider;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class CachingProvidersTest
{
    private CachingAccessProvider access = new CachingAccessProvider();
    private CachingCredentialsProvider credentials = new CachingCredentialsProvider();
    private MemoryAccessProvider memoryAccess = new MemoryAccessProvider();
    private MemoryCredentialsProvider memoryCredentials = new MemoryCredentialsProvider();

    @Before
    public void init() throws Exception
    {
        Host.start();
        Properties properties = new Properties();
        properties.setProperty(ChainedUserProvider.CHAIN_CLASSES, MemoryCredentialsProvider.class.getName());
        assertTrue(credentials.init(properties));
        properties.setProperty(ChainedUserProvider.CHAIN_CLASSES, MemoryAccessProvider.class.getName());
        assertTrue(access.init(properties));
        access.flushCaches();
        credentials.flushCaches();
    }

    @Test
    public void accessAnswersAreCachedAndEvicted()
    {
        assertTrue(access.create("devs"));
        assertTrue(access.handles("devs"));
        memoryAccess.remove("devs");
        assertTrue(access.handles("devs"));
        assertTrue(access.create("devs"));
        assertTrue(access.handles("devs"));

        assertFalse(access.inGroup("bob", "devs"));
        memoryAccess.addToGroup("bob", "devs");
        assertFalse(access.inGroup("bob", "devs"));
        assertTrue(access.removeFromGroup("bob", "devs"));
        assertFalse(access.inGroup("bob", "devs"));
        assertTrue(access.addToGroup("bob", "devs"));
        assertTrue(access.inGroup("bob", "devs"));
        assertEquals(1, access.listUsersInGroup("devs").size());
        memoryAccess.removeFromGroup("bob", "devs");
        assertTrue(access.inGroup("bob", "devs"));
        access.flushCaches();
        assertFalse(access.inGroup("bob", "devs"));

        assertTrue(access.remove("devs"));
        assertFalse(access.handles("devs"));
        assertFalse(access.addToGroup("bob", "devs"));
    }

    /**
     * Takes its handles() answer, then holds it until a create() has run or 200 ms have passed.
     */
    public static class SlowAccessProvider extends MemoryAccessProvider
    {
        static CountDownLatch entered = new CountDownLatch(1);
        static CountDownLatch created = new CountDownLatch(1);

        public boolean handles(String name)
        {
            boolean result = super.handles(name);
            entered.countDown();
            try
            {
                created.await(200, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
            }
            return result;
        }

        public boolean create(String name)
        {
            boolean result = super.create(name);
            created.countDown();
            return result;
        }
    }

    @Test
    public void handlesRacingCreateCachesNoStaleAnswer() throws Exception
    {
        Properties properties = new Properties();
        properties.setProperty(ChainedUserProvider.CHAIN_CLASSES, SlowAccessProvider.class.getName());
        assertTrue(access.init(properties));
        Thread lookup = new Thread()
        {
            public void run()
            {
                access.handles("ops");
            }
        };
        lookup.start();
        SlowAccessProvider.entered.await();
        assertTrue(access.create("ops"));
        lookup.join();
        assertTrue(access.handles("ops"));
    }

    @Test
    public void credentialsCachedByLowerCasedName()
    {
        assertFalse(credentials.handles("Alice"));
        memoryCredentials.create("Alice");
        assertFalse(credentials.handles("ALICE"));
        // the delegate already holds Alice, but create still evicts the cached answer
        assertFalse(credentials.create("Alice"));
        assertTrue(credentials.handles("Alice"));
        memoryCredentials.remove("Alice");
        assertTrue(credentials.handles("alice"));
        credentials.flushCaches();
        assertFalse(credentials.handles("Alice"));

        assertTrue(credentials.create("Alice"));
        assertTrue(credentials.changePassword("Alice", "secret"));
        assertTrue(credentials.authenticate("Alice", "secret"));
        assertFalse(credentials.authenticate("Alice", "wrong"));
        assertFalse(credentials.authenticate("nobody", "secret"));
        assertTrue(credentials.remove("Alice"));
        assertFalse(credentials.handles("alice"));
        assertFalse(credentials.remove("Alice"));
    }

    @Test
    public void chainThatCannotBeMadeFailsInit()
    {
        Properties properties = new Properties();
        properties.setProperty(ChainedUserProvider.CHAIN_CLASSES, "no.such.Provider");
        assertFalse(new ChainedAccessProvider().init(properties));
    }
}
