/*
 * Gives the propertyset library's Hibernate store a DAO that saves, finds, lists and deletes
 * BucketPropertySetItem rows through a Spring HibernateTemplate. The constructor builds the
 * template once from the container's session factory, and the inner DAO uses that shared template
 * for every call. The container must therefore hold "sessionFactory" before a provider is
 * constructed.
 */
package bucket.user;

import bucket.user.propertyset.BucketPropertySetItem;

import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.module.propertyset.hibernate.HibernateConfigurationProvider;
import com.opensymphony.module.propertyset.hibernate.HibernatePropertySetDAO;
import com.opensymphony.module.propertyset.hibernate.PropertySetItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.hibernate.SessionFactory;

import org.springframework.orm.hibernate.HibernateTemplate;

/**
 * Stores BucketPropertySetItems through Hibernate, with the SessionFactory registered in the
 * container as "sessionFactory".
 */
public class BucketHibernateConfigProvider implements HibernateConfigurationProvider {
    private final HibernateTemplate hibernateTemplate;
    private final HibernatePropertySetDAO propertySetDAO = new BucketPropertySetDAO();

    public BucketHibernateConfigProvider() {
        hibernateTemplate = new HibernateTemplate((SessionFactory) ContainerManager.getComponent("sessionFactory"));
    }

    public HibernatePropertySetDAO getPropertySetDAO() {
        return propertySetDAO;
    }

    private class BucketPropertySetDAO implements HibernatePropertySetDAO {
        public void setImpl(PropertySetItem item, boolean isUpdate) {
            // The caller says whether the row already exists: true issues an update and false a
            // save.
            if (isUpdate) {
                hibernateTemplate.update(item);
            } else {
                hibernateTemplate.save(item);
            }
        }

        /**
         * A null prefix and a type of 0 match any key and any type.
         */
        public Collection getKeys(String entityName, Long entityId, String prefix, int type) {
            // Filters are appended in the same order as their values, so the positional parameters
            // line up; with prefix "user." and type 0 the query gains only the like clause, and
            // the values are entityName, entityId and "user.%".
            StringBuffer query = new StringBuffer("select item.key from " + BucketPropertySetItem.class.getName()
                    + " item where item.entityName = ? and item.entityId = ?");
            List values = new ArrayList();
            values.add(entityName);
            values.add(entityId);
            if (prefix != null) {
                query.append(" and item.key like ?");
                values.add(prefix + "%");
            }
            if (type != 0) {
                query.append(" and item.type = ?");
                values.add(new Integer(type));
            }
            return hibernateTemplate.find(query.toString(), values.toArray());
        }

        public PropertySetItem findByKey(String entityName, Long entityId, String key) {
            // Loads by identifier, passing a fresh item that holds the three key fields as that
            // identifier; entityId must be non-null because it is unboxed here.
            return (PropertySetItem) hibernateTemplate.get(BucketPropertySetItem.class,
                    new BucketPropertySetItem(entityName, entityId.longValue(), key));
        }

        public void remove(String entityName, Long entityId, String key) {
            // Removing an absent key does nothing, because the delete runs only when the lookup
            // finds an item.
            PropertySetItem item = findByKey(entityName, entityId, key);
            if (item != null) {
                hibernateTemplate.delete(item);
            }
        }
    }
}
