/*
 * Tests BucketPropertySet backed by BucketHibernateConfigProvider. It checks that typed values
 * round-trip, that a key keeps the type it was first stored with, and that unsupported types are
 * refused. It also checks that keys can be filtered by prefix and type and removed, and that a
 * deserialized copy still reads and writes the same stored properties. Each test gets its own
 * entity, so keys from other tests never show up.
 */
package bucket.user.propertyset;

import bucket.Host;
import bucket.user.BucketHibernateConfigProvider;

import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class BucketPropertySetTest
{
    private BucketPropertySet propertySet = new BucketPropertySet();

    @Before
    public void init() throws Exception
    {
        Host.start();
        Map args = new HashMap();
        args.put("entityName", "space");
        // The nanosecond clock gives each test a fresh entityId in the shared database, so counts
        // such as getKeys().size() see only this test's keys.
        args.put("entityId", new Long(System.nanoTime()));
        args.put("configurationProvider", new BucketHibernateConfigProvider());
        propertySet.init(new HashMap(), args);
    }

    @Test
    public void typedValuesRoundTrip() throws Exception
    {
        Date date = new Date(1234567890000L);
        propertySet.setBoolean("b", true);
        propertySet.setDate("d", date);
        propertySet.setDouble("x", 2.5);
        propertySet.setInt("i", 42);
        // 2 to the 40th is beyond int range, which checks that longs are kept whole.
        propertySet.setLong("l", 1L << 40);
        propertySet.setString("s", "value");
        StringBuffer text = new StringBuffer();
        // Builds a 5,000-character text, 1000 repeats of five characters, to exercise text
        // storage.
        for (int i = 0; i < 1000; i++)
            text.append("text ");
        propertySet.setText("t", text.toString());

        assertTrue(propertySet.getBoolean("b"));
        assertEquals(date, propertySet.getDate("d"));
        assertEquals(2.5, propertySet.getDouble("x"), 0);
        assertEquals(42, propertySet.getInt("i"));
        assertEquals(1L << 40, propertySet.getLong("l"));
        assertEquals("value", propertySet.getString("s"));
        assertEquals(text.toString(), propertySet.getText("t"));
        // getType reports the type the key was stored with.
        assertEquals(PropertySet.INT, propertySet.getType("i"));

        propertySet.setString("s", "changed");
        assertEquals("changed", propertySet.getString("s"));
    }

    @Test
    public void keyKeepsItsFirstTypeAndUnsupportedTypesAreRefused() throws Exception
    {
        propertySet.setString("name", "value");
        try
        {
            // "name" was stored as a string, so storing an int under it must throw
            // PropertyException.
            propertySet.setInt("name", 1);
            fail();
        }
        catch (PropertyException expected)
        {
        }
        try
        {
            propertySet.getInt("name");
            fail();
        }
        catch (PropertyException expected)
        {
        }
        try
        {
            // setObject is refused, and the exists check below shows nothing was stored for the
            // key.
            propertySet.setObject("object", "value");
            fail();
        }
        catch (PropertyException expected)
        {
        }
        assertFalse(propertySet.exists("object"));
        assertFalse(propertySet.supportsType(PropertySet.DATA));
    }

    @Test
    public void keysByPrefixAndTypeAndRemoval() throws Exception
    {
        propertySet.setString("user.name", "jdoe");
        propertySet.setInt("user.age", 30);
        propertySet.setString("site", "home");

        // The prefix "user." matches user.name and user.age but not site; the STRING filter
        // matches user.name and site but not the int user.age.
        assertEquals(new HashSet(Arrays.asList(new String[] {"user.name", "user.age"})), new HashSet(propertySet.getKeys("user.")));
        assertEquals(new HashSet(Arrays.asList(new String[] {"user.name", "site"})), new HashSet(propertySet.getKeys(PropertySet.STRING)));
        assertEquals(3, propertySet.getKeys().size());

        propertySet.remove("site");
        assertFalse(propertySet.exists("site"));
        assertTrue(propertySet.exists("user.name"));
        // remove() with no key removes every property of this entity.
        propertySet.remove();
        assertTrue(propertySet.getKeys().isEmpty());
    }

    @Test
    public void worksAfterSerialization() throws Exception
    {
        propertySet.setString("kept", "value");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(propertySet);
        BucketPropertySet readBack = (BucketPropertySet) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals("value", readBack.getString("kept"));
        readBack.setInt("added", 7);
        // The write made through the copy is read through the original, so both reach the same
        // stored data rather than separate in-memory state.
        assertEquals(7, propertySet.getInt("added"));
    }
}
