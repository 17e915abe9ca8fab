package bucket.core.persistence.hibernate;

/**
 * A handle to one stored entity: its class name and id.
 */
public class HibernateHandle
{
    private String className;
    private long id;

    public HibernateHandle(String className, long id)
    {
        this.className = className;
        this.id = id;
    }

    public String getClassName()
    {
        return className;
    }

    public long getId()
    {
        return id;
    }

    public String toString()
    {
        return className + "-" + id;
    }
}
