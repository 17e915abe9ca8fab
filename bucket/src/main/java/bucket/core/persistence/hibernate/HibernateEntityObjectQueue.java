/*
 * Drains a shared list of HibernateHandle entries in batches and loads the matching persistent
 * objects through the current Hibernate session. Each call to getNextObjects removes up to ten
 * handles of one class from the list while locking that list, then runs a single HQL query over
 * their ids. The session comes from Spring's SessionFactoryUtils with creation disallowed, so it
 * expects a session already bound to the thread; clearCaches empties that same session.
 */
package bucket.core.persistence.hibernate;

import bucket.core.persistence.EntityObjectQueue;

import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;

import org.apache.log4j.Category;
import org.springframework.orm.hibernate.SessionFactoryUtils;

public class HibernateEntityObjectQueue implements EntityObjectQueue {
    //~ Static fields/initializers /////////////////////////////////////////////////////////////////////

    public static final Category log = Category.getInstance(HibernateEntityObjectQueue.class);

    //~ Instance fields ////////////////////////////////////////////////////////////////////////////////

    private List           handles;
    private SessionFactory sessionFactory;

    //~ Constructors ///////////////////////////////////////////////////////////////////////////////////

    public HibernateEntityObjectQueue(List handles, SessionFactory sessionFactory)
                               throws HibernateException {
        this.handles = handles;
        this.sessionFactory = sessionFactory;
    }

    //~ Methods ////////////////////////////////////////////////////////////////////////////////////////

    public List getNextObjects() {
        List idsToCollect = new ArrayList(10);
        String className = null;

        // Take up to 10 handles, all of the same class as the first one taken
        synchronized (handles) {
            for (Iterator it = handles.iterator();
                    it.hasNext() && (idsToCollect.size() < 10);) {
                HibernateHandle handle = (HibernateHandle) it.next();

                // Handles of a different class are skipped and stay in the list for a later call;
                // for example handles A1, B1, A2 yield the ids of A1 and A2 and leave B1 queued.
                if ((className != null) && !className.equals(handle.getClassName())) {
                    continue;
                }

                if (log.isDebugEnabled()) {
                    log.debug("Collecting: " + handle);
                }

                className = handle.getClassName();
                idsToCollect.add(new Long(handle.getId()));
                // Removal happens inside the lock, so two concurrent callers cannot take the same
                // handle.
                it.remove();
            }
        }

        try {
            if (idsToCollect.size() > 0) {
                return getObjects(idsToCollect, className);
            }
        } catch (HibernateException e) {
            // The collected handles were already removed, so on a query failure they are gone from
            // the queue and an empty list is returned.
            AnyTypeHibernateObjectDao.log.error("Unable to get objects: " + e.getMessage(), e);
        }

        return new ArrayList(0);
    }

    public void clearCaches() {
        getSession().clear();
    }

    public void close() {
    }

    private List getObjects(List idsToCollect, String className)
                     throws HibernateException {
        // For class Page with ids 3 and 7 this builds "from Page s where s.id = 3 or s.id = 7".
        return getSession().find("from " + className + " s where s.id = "
            + TextUtils.join(" or s.id = ", idsToCollect));
    }

    private Session getSession() {
        return SessionFactoryUtils.getSession(sessionFactory, false);
    }
}
