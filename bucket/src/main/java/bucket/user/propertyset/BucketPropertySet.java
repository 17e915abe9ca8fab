/*
 * Hibernate-backed property set storing typed values for one entity, identified by entityName and
 * entityId, under string keys. init reads those two identifiers and the configuration provider
 * from args. Every read, write and removal then delegates to the provider's property set DAO.
 * Writes fetch the existing item first and refuse to change a key's type, and reads check the
 * stored type the same way. Serialization keeps the identifiers but drops the provider, which
 * readObject rebuilds.
 */
package bucket.user.propertyset;

import bucket.user.BucketHibernateConfigProvider;

import com.opensymphony.module.propertyset.AbstractPropertySet;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.hibernate.HibernateConfigurationProvider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BucketPropertySet extends AbstractPropertySet implements Serializable {
    protected static Log log = LogFactory.getLog(BucketPropertySet.class.getName());

    /**
     * Transient, so it is null right after deserialization until readObject replaces it.
     */
    private transient HibernateConfigurationProvider configProvider;
    private Long entityId;
    private String entityName;

    public BucketPropertySet() {
    }

    /**
     * This only returns the keys for the given prefix and type.
     * @param prefix
     * @param type
     * @throws PropertyException
     */
    public Collection getKeys(String prefix, int type) throws PropertyException {
        // Filtering by prefix and type happens in the DAO for this entity.
        return configProvider.getPropertySetDAO().getKeys(entityName, entityId, prefix, type);
    }

    public int getType(String key) throws PropertyException {
        // Reads the type stored with the key's item.
        return getByKey(key).getType();
    }

    /**
     * Returns false instead of propagating a PropertyException
     * thrown while looking up the key.
     *
     * @param key
     * @throws PropertyException
     */
    public boolean exists(String key) throws PropertyException {
        try {
            return getByKey(key) != null;
        } catch (PropertyException e) {
            // Any lookup failure counts as absent, so callers cannot tell a missing key from a DAO
            // error.
            return false;
        }
    }

    /**
     * This must be called always.
     * @param config
     * @param args
     */
    public void init(Map config, Map args) {
        super.init(config, args);
        // The casts assume args holds a Long under "entityId" and a String under "entityName";
        // other types fail here with ClassCastException.
        this.entityId = (Long) args.get("entityId");
        this.entityName = (String) args.get("entityName");

        this.configProvider = (HibernateConfigurationProvider) args.get("configurationProvider");
        // A missing provider is only logged, and init still returns normally.
        if (configProvider == null) {
            log.error("No compatible configProvider passed from the args.");
        } else {
            if (log.isDebugEnabled())
                log.debug("Setting up property set with hibernate provider passed in args.");
        }
    }

    public void remove(String key) throws PropertyException {
        configProvider.getPropertySetDAO().remove(entityName, entityId, key);
    }

    public void remove() throws PropertyException {
        // Removes the entity's keys one DAO call per key.
        Collection allKeys = getKeys();
        for (Iterator iterator = allKeys.iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            configProvider.getPropertySetDAO().remove(entityName, entityId, key);
        }
    }

    public boolean supportsType(int type) {
        switch (type) {
            case OBJECT:
            case XML:
            case DATA:
            case PROPERTIES:
                // These four types have no branch in setImpl or get, so they are reported
                // unsupported. Any other code reports true, though setImpl and get still reject
                // codes outside their cases.
                return false;
        }
        return true;
    }

    protected void setImpl(int type, String key, Object value) throws PropertyException {
        // Tells the DAO whether the item already exists, which decides between an update and a new
        // row.
        boolean update = true;
        BucketPropertySetItem item = getByKey(key);
        if (item == null) {
            update = false;
            // entityId must already be set by init, since longValue() is called on it here.
            item = new BucketPropertySetItem(entityName, entityId.longValue(), key);
        } else {
            if (item.getType() != type) {
                // Example: a key first stored as INT and then set as STRING fails here and keeps
                // its INT value.
                throw new PropertyException("Existing key '" + key + "' does not have matching type of " + type);
            }
        }

        switch (type) {
            case BOOLEAN:
                item.setBooleanVal((Boolean)value);
                break;
            case DATE:
                item.setDateVal((Date)value);
                break;
            case DOUBLE:
                item.setDoubleVal((Double)value);
                break;
            case INT:
                item.setIntVal((Integer)value);
                break;
            case LONG:
                item.setLongVal((Long)value);
                break;
            case STRING:
                item.setStringVal((String)value);
                break;
            case TEXT:
                item.setTextVal((String)value);
                break;
            default:
                throw new PropertyException("type " + type + " not supported");
        }

        // ensure type is correct
        item.setType(type);
        configProvider.getPropertySetDAO().setImpl(item, update);
    }

    protected Object get(int type, String key) throws PropertyException {
        BucketPropertySetItem item = getByKey(key);
        if (item == null) {
            // A missing key reads as null for every type.
            return null;
        }
        if (item.getType() != type) {
            throw new PropertyException("key '" + key + "' does not have matching type of " + type);
        }
        switch (type) {
            case BOOLEAN:
                return item.getBooleanVal();
            case DATE:
                return item.getDateVal();
            case DOUBLE:
                // Numeric values come back wrapped in new objects built from the item's primitive
                // getters.
                return new Double(item.getDoubleVal());
            case INT:
                return new Integer(item.getIntVal());
            case LONG:
                return new Long(item.getLongVal());
            case STRING:
                return item.getStringVal();
            case TEXT:
                return item.getTextVal();
            default:
                throw new PropertyException("type " + type + " not supported");
        }
    }

    /**
     * Looks up the stored item for the given key.
     * @param key
     * @throws PropertyException
     */
    public BucketPropertySetItem getByKey(final String key) throws PropertyException {
        // The DAO returns the item for this entity and key, which is cast to
        // BucketPropertySetItem.
        return (BucketPropertySetItem)configProvider.getPropertySetDAO().findByKey(entityName, entityId, key);
    }

    /**
     * Since the provider is transient we must recreate on deserialization
     */
    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // The rebuilt provider is always a new BucketHibernateConfigProvider, whatever provider
        // init originally received.
        this.configProvider = new BucketHibernateConfigProvider();
    }

}
