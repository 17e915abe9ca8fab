package com.opensymphony.module.propertyset.hibernate;

import java.util.Collection;

/**
 * Stand-in for propertyset's interface in the form the code calls (propertyset 1.3, the only
 * version served, has setImpl(item) alone); it must come before the propertyset jar on the
 * classpath.
 */
public interface HibernatePropertySetDAO
{
    /**
     * Stores the item: updates the existing row when isUpdate is true, else inserts a new one.
     */
    void setImpl(PropertySetItem item, boolean isUpdate);

    Collection getKeys(String entityName, Long entityId, String prefix, int type);

    PropertySetItem findByKey(String entityName, Long entityId, String key);

    void remove(String entityName, Long entityId, String key);
}
