/*
 * Mirrors node availability into ActiveNode records: the constructor records the local node,
 * active records a remote node and unavailable removes its record. Only one notifier is expected,
 * since getOrCreate and delete both look it up under the single fixed key "Notifier" through the
 * unique ByName key. Creating it therefore seeds the local ActiveNode, while delete removes only
 * the notifier and leaves ActiveNode objects for callers to clean up.
 */
package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.highavailability.NodeNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeNotifier that keeps the ActiveNode objects in step with remote node
 * availability.
 */
@Key(name="ByName",fields="name",unique=true)
class ActiveNodeNotifier extends NodeNotifier
{
    final static private Logger logger = LoggerFactory.getLogger(ActiveNodeNotifier.class);

    final String name;
    /**
     * Constant key value shared by getOrCreate and delete; every lookup uses it, so the unique key
     * allows at most one notifier.
     */
    final static private String key = "Notifier";

    ActiveNodeNotifier(@KeyField(fieldName="name") String name)
    {
        super();
        this.name = name;
        // create an ActiveNode for the local node
        ActiveNode.getOrCreate(System.getProperty("com.kabira.platform.node.name"));
        logger.debug("Created NodeNotifier");
    }

    static ActiveNodeNotifier getOrCreate()
    {
        KeyManager<ActiveNodeNotifier> keyManager = new KeyManager<> ();
        KeyQuery<ActiveNodeNotifier> keyQuery = keyManager.createKeyQuery(ActiveNodeNotifier.class,"ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name",key);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK,null);
    }

    static void delete()
    {
        KeyManager<ActiveNodeNotifier> keyManager = new KeyManager<> ();
        KeyQuery<ActiveNodeNotifier> keyQuery = keyManager.createKeyQuery(ActiveNodeNotifier.class,"ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name",key);
        keyQuery.defineQuery(keyFieldValueList);
        ActiveNodeNotifier notifier = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (notifier != null) ManagedObject.delete(notifier);
    }

    @Override
    protected void active(String remoteNode)
    {
        logger.info("Node " + remoteNode + " is active");
        ActiveNode.getOrCreate(remoteNode);
    }

    @Override
    protected void unavailable(String remoteNode)
    {
        logger.info("Node " + remoteNode + " is unavailable");
        // getOrCreate is used before delete, so a node without a record gets one created and
        // removed in the same step and the delete never receives null.
        ManagedObject.delete(ActiveNode.getOrCreate(remoteNode));
    }

    @Override
    public String toString()
    {
        return "NodeNotifier [name=" + name + "]";
    }
}
