/*
 * Runs one demonstration of the library against the in-memory database started by Host and prints
 * each result. It saves a group and three users through BucketUserDAO and exercises lookup, update
 * and delete. It then feeds handles for the saved entities to a HibernateEntityObjectQueue and
 * prints its batches until an empty one comes back. Next it stores typed values in a
 * BucketPropertySet and serializes it, and finally it runs osuser's memory credentials and access
 * providers under the caching providers. The DAO and queue steps each run in their own transaction
 * from Host.begin and Host.commit.
 */
package bucket;

import bucket.core.persistence.hibernate.HibernateEntityObjectQueue;
import bucket.core.persistence.hibernate.HibernateHandle;
import bucket.user.BucketHibernateConfigProvider;
import bucket.user.persistence.dao.hibernate.BucketUserDAO;
import bucket.user.propertyset.BucketPropertySet;
import bucket.user.providers.CachingAccessProvider;
import bucket.user.providers.CachingCredentialsProvider;
import bucket.user.providers.ChainedUserProvider;

import com.opensymphony.user.provider.hibernate.entity.HibernateUser;
import com.opensymphony.user.provider.hibernate.impl.HibernateGroupImpl;
import com.opensymphony.user.provider.hibernate.impl.HibernateUserImpl;
import com.opensymphony.user.provider.memory.MemoryAccessProvider;
import com.opensymphony.user.provider.memory.MemoryCredentialsProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.transaction.TransactionStatus;

/**
 * Uses the library the way a host application does, with Host doing the host's part, and prints
 * what comes back.
 */
public class BucketExample
{
    public static void main(String[] args) throws Exception
    {
        // Must run first, since it creates the session factory handed to the DAO and the queue,
        // and fills the container that BucketHibernateConfigProvider reads.
        Host.start();

        // user DAO
        TransactionStatus transaction = Host.begin();
        BucketUserDAO dao = new BucketUserDAO();
        dao.setSessionFactory(Host.sessionFactory);
        HibernateGroupImpl group = new HibernateGroupImpl();
        group.setName("developers");
        dao.getHibernateTemplate().save(group);
        List handles = new ArrayList();
        String[] names = {"alice", "bob", "carol"};
        for (int i = 0; i < names.length; i++)
        {
            HibernateUserImpl user = new HibernateUserImpl();
            user.setName(names[i]);
            user.setPassword(names[i] + "-password");
            // Only the first two names join the group, so the combined lookup for the third name
            // below prints null.
            if (i < 2)
                user.addGroup(group);
            System.out.println("saveUser(" + names[i] + "): " + dao.saveUser(user));
            // Handles are built after saveUser so that they carry the id the save gave the user.
            handles.add(new HibernateHandle(HibernateUserImpl.class.getName(), user.getId()));
        }
        // The group's handle goes last, after the three user handles, so the queue gets a list of
        // mixed classes.
        handles.add(new HibernateHandle(HibernateGroupImpl.class.getName(), group.getId()));
        System.out.println("findUserByUsername(alice): id " + dao.findUserByUsername("alice").getId());
        System.out.println("findUserByUsername(alice) again, id from the cache: " + dao.findUserByUsername("alice").getId());
        System.out.println("findUserByUsernameAndGroupname(bob, developers): " + name(dao.findUserByUsernameAndGroupname("bob", "developers")));
        System.out.println("findUserByUsernameAndGroupname(carol, developers): " + name(dao.findUserByUsernameAndGroupname("carol", "developers")));
        HibernateUser carol = dao.findUserByUsername("carol");
        carol.setPassword("new-password");
        System.out.println("updateUser(carol): " + dao.updateUser(carol));
        System.out.println("carol authenticates with new-password: " + dao.findUserByUsername("carol").authenticate("new-password"));
        // After the delete, the lookup that follows prints null.
        System.out.println("deleteUserByUsername(bob): " + dao.deleteUserByUsername("bob"));
        System.out.println("findUserByUsername(bob): " + dao.findUserByUsername("bob"));
        Host.commit(transaction);

        // entity queue
        transaction = Host.begin();
        HibernateEntityObjectQueue queue = new HibernateEntityObjectQueue(handles, Host.sessionFactory);
        // Loops until getNextObjects returns an empty list, which marks the end of the queue; each
        // batch is printed as class and name.
        for (List batch = queue.getNextObjects(); !batch.isEmpty(); batch = queue.getNextObjects())
        {
            System.out.print("getNextObjects():");
            for (Iterator iterator = batch.iterator(); iterator.hasNext();)
            {
                Object entity = iterator.next();
                System.out.print(" " + entity.getClass().getSimpleName() + " " + (entity instanceof HibernateUser ? ((HibernateUser) entity).getName() : ((HibernateGroupImpl) entity).getName()));
            }
            System.out.println();
        }
        // Prints the final empty batch that ended the loop.
        System.out.println("getNextObjects(): []");
        queue.close();
        Host.commit(transaction);

        // property set
        BucketPropertySet propertySet = new BucketPropertySet();
        Map propertySetArgs = new HashMap();
        propertySetArgs.put("entityName", "user");
        propertySetArgs.put("entityId", new Long(1));
        propertySetArgs.put("configurationProvider", new BucketHibernateConfigProvider());
        // The args map supplies the entity the properties belong to and the provider whose DAO
        // stores them; the provider's constructor needs the container that Host filled.
        propertySet.init(new HashMap(), propertySetArgs);
        propertySet.setString("fullName", "Alice Example");
        propertySet.setInt("logins", 3);
        propertySet.setDate("lastLogin", new Date(0));
        propertySet.setText("signature", "A long signature text");
        System.out.println("property set: fullName=" + propertySet.getString("fullName") + " logins=" + propertySet.getInt("logins")
            + " lastLogin=" + propertySet.getDate("lastLogin").getTime() + " signature=" + propertySet.getText("signature"));
        System.out.println("getKeys(): " + propertySet.getKeys());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips the property set through Java serialization, then reads a value back from
        // the copy to show it still reaches the stored data.
        new ObjectOutputStream(bytes).writeObject(propertySet);
        BucketPropertySet readBack = (BucketPropertySet) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        System.out.println("after serialization: fullName=" + readBack.getString("fullName"));

        // caching providers over osuser's memory providers
        Properties properties = new Properties();
        // The same Properties object is reused: init reads chain.classes when it is called, so
        // changing the value before the second init gives each caching provider a different
        // delegate.
        properties.setProperty(ChainedUserProvider.CHAIN_CLASSES, MemoryCredentialsProvider.class.getName());
        CachingCredentialsProvider credentials = new CachingCredentialsProvider();
        credentials.init(properties);
        properties.setProperty(ChainedUserProvider.CHAIN_CLASSES, MemoryAccessProvider.class.getName());
        CachingAccessProvider access = new CachingAccessProvider();
        access.init(properties);
        // The group is created in the access chain and the user in the credentials chain, each
        // through create, which offers the name to the chain's delegates in order.
        System.out.println("access.create(admins): " + access.create("admins"));
        System.out.println("credentials.create(dave): " + credentials.create("dave"));
        System.out.println("credentials.changePassword(dave): " + credentials.changePassword("dave", "secret"));
        System.out.println("access.handles(admins): " + access.handles("admins"));
        System.out.println("credentials.handles(dave): " + credentials.handles("dave") + ", handles(DAVE), cached: " + credentials.handles("DAVE"));
        System.out.println("access.addToGroup(dave, admins): " + access.addToGroup("dave", "admins"));
        System.out.println("access.inGroup(dave, admins): " + access.inGroup("dave", "admins"));
        System.out.println("credentials.authenticate(dave, secret): " + credentials.authenticate("dave", "secret"));
        System.out.println("credentials.authenticate(dave, wrong): " + credentials.authenticate("dave", "wrong"));
        // Each remove is followed by handles on the same name to show the name is no longer
        // handled.
        System.out.println("credentials.remove(dave): " + credentials.remove("dave") + ", handles(dave): " + credentials.handles("dave"));
        System.out.println("access.remove(admins): " + access.remove("admins") + ", handles(admins): " + access.handles("admins"));
    }

    private static String name(HibernateUser user)
    {
        // Maps a missing user to null so the group lookups can print a result either way.
        return user == null ? null : user.getName();
    }
}
