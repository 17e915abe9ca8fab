/*
 * Sets up the shared environment the tests and the example rely on. It builds a Hibernate session
 * factory over an in-memory HSQLDB database whose schema comes from the user, group and property
 * item mappings. It also fills a container that hands out that factory and a CacheManager by name,
 * and creates a Spring transaction manager. start is synchronized and returns early once run, so
 * every test class can call it; begin and commit need start to have run first.
 */
package bucket;

import bucket.cache.CacheManager;
import bucket.user.propertyset.BucketPropertySetItem;

import com.atlassian.spring.container.ContainerContext;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.user.provider.hibernate.impl.HibernateGroupImpl;
import com.opensymphony.user.provider.hibernate.impl.HibernateUserImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.cfg.Configuration;

import org.springframework.orm.hibernate.HibernateTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Plays the host application's part for the tests and the example: a SessionFactory on HSQLDB in
 * memory from the shipped mappings, "sessionFactory" and "cacheManager" registered in the
 * container, and transactions from Spring's HibernateTransactionManager.
 */
public class Host
{
    public static SessionFactory sessionFactory;
    public static CacheManager cacheManager;
    private static HibernateTransactionManager transactionManager;

    public static synchronized void start() throws HibernateException
    {
        // Later calls return at once, so all callers share one factory, database and cache manager
        // for the life of the JVM.
        if (sessionFactory != null)
            return;
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "net.sf.hibernate.dialect.HSQLDialect");
        properties.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbcDriver");
        properties.setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:bucket");
        properties.setProperty("hibernate.connection.username", "sa");
        properties.setProperty("hibernate.connection.password", "");
        // "create" builds the schema when the factory is built, so the empty in-memory database
        // has its tables before first use.
        properties.setProperty("hibernate.hbm2ddl.auto", "create");
        sessionFactory = new Configuration().setProperties(properties)
            .addClass(HibernateUserImpl.class).addClass(HibernateGroupImpl.class)
            .addClass(BucketPropertySetItem.class).buildSessionFactory();
        cacheManager = new CacheManager();

        final Map components = new HashMap();
        components.put("sessionFactory", sessionFactory);
        components.put("cacheManager", cacheManager);
        // Components are looked up by key in the map, and any other key gives null.
        ContainerManager.getInstance().setContainerContext(new ContainerContext()
        {
            public Object getComponent(Object key)
            {
                return components.get(key);
            }
        });
        transactionManager = new HibernateTransactionManager(sessionFactory);
    }

    public static TransactionStatus begin()
    {
        // Each call starts a transaction with default settings; the returned status must be passed
        // to commit.
        return transactionManager.getTransaction(new DefaultTransactionDefinition());
    }

    public static void commit(TransactionStatus status)
    {
        transactionManager.commit(status);
    }
}
