/*
 * Checks that HibernateEntityObjectQueue loads saved entities from handles in batches, and returns
 * an empty list once the handles are used up or a query fails. Each test runs inside a transaction
 * from Host and saves through the session bound to that transaction.
 */
package bucket.core.persistence.hibernate;

import bucket.Host;

import com.opensymphony.user.provider.hibernate.impl.HibernateGroupImpl;
import com.opensymphony.user.provider.hibernate.impl.HibernateUserImpl;

import java.util.ArrayList;
import java.util.List;

import net.sf.hibernate.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.orm.hibernate.SessionFactoryUtils;
import org.springframework.transaction.TransactionStatus;

import static org.junit.Assert.*;

public class HibernateEntityObjectQueueTest
{
    private TransactionStatus transaction;
    private Session session;

    @Before
    public void begin() throws Exception
    {
        Host.start();
        transaction = Host.begin();
        // Passing false forbids opening a new session, so this must follow Host.begin, which binds
        // the transaction's session.
        session = SessionFactoryUtils.getSession(Host.sessionFactory, false);
    }

    @After
    public void commit()
    {
        Host.commit(transaction);
    }

    private HibernateHandle saveUser(String name) throws Exception
    {
        HibernateUserImpl user = new HibernateUserImpl();
        user.setName(name);
        session.save(user);
        return new HibernateHandle(HibernateUserImpl.class.getName(), user.getId());
    }

    @Test
    public void handsOutBatchesOfOneClass() throws Exception
    {
        HibernateGroupImpl group = new HibernateGroupImpl();
        group.setName("queue-group");
        session.save(group);

        List handles = new ArrayList();
        handles.add(saveUser("queue-0"));
        handles.add(new HibernateHandle(HibernateGroupImpl.class.getName(), group.getId()));
        for (int i = 1; i <= 10; i++)
            handles.add(saveUser("queue-" + i));
        // Flushes the pending inserts before the queue queries them.
        session.flush();

        HibernateEntityObjectQueue queue = new HibernateEntityObjectQueue(handles, Host.sessionFactory);
        // With eleven user handles and one group handle among them, the expected batches are ten
        // users, then the group, then the eleventh user, then an empty list.
        List first = queue.getNextObjects();
        assertEquals(10, first.size());
        assertTrue(first.get(0) instanceof HibernateUserImpl);
        List second = queue.getNextObjects();
        assertEquals(1, second.size());
        assertEquals("queue-group", ((HibernateGroupImpl) second.get(0)).getName());
        List third = queue.getNextObjects();
        assertEquals("queue-10", ((HibernateUserImpl) third.get(0)).getName());
        assertTrue(queue.getNextObjects().isEmpty());
        queue.clearCaches();
        queue.close();
    }

    @Test
    public void failedQueryGivesEmptyList() throws Exception
    {
        List handles = new ArrayList();
        handles.add(new HibernateHandle("no.such.Entity", 1));
        // An unknown class name makes the query fail; the queue returns an empty list and, as the
        // next assert shows, has taken the handle out of the caller's list.
        assertTrue(new HibernateEntityObjectQueue(handles, Host.sessionFactory).getNextObjects().isEmpty());
        assertTrue(handles.isEmpty());
    }
}
