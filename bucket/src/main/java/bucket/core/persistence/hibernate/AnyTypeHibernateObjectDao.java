package bucket.core.persistence.hibernate;

import org.apache.log4j.Category;

/**
 * Holds the log that failed entity queries are reported to.
 */
public class AnyTypeHibernateObjectDao
{
    public static final Category log = Category.getInstance(AnyTypeHibernateObjectDao.class);
}
