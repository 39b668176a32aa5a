/*
 * Keeps one managed ActiveNode object per node name, found through the unique ByName key.
 * getOrCreate is how records are added and exists is a read-only check, so callers mark a node
 * present or absent by creating or deleting these objects.
 */
package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

/**
 * Records a node that is known to be active, keyed by node name.
 */
@Key(name="ByName",fields="name",unique=true)
@Managed
final class ActiveNode
{
    public final String name;

    public ActiveNode(@KeyField(fieldName="name") String name)
    {
        this.name = name;
    }

    public static ActiveNode getOrCreate(String name)
    {
        KeyManager<ActiveNode> keyManager = new KeyManager<>();
        KeyQuery<ActiveNode> keyQuery = keyManager.createKeyQuery(ActiveNode.class,"ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();

        keyFieldValueList.add("name",name);
        keyQuery.defineQuery(keyFieldValueList);
        // Takes a write lock and creates the object from the key value if none matches; the null
        // means no extra field values beyond the name.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK,null);
    }

    public static boolean exists(String name)
    {
        KeyManager<ActiveNode> keyManager = new KeyManager<ActiveNode>();
        KeyQuery<ActiveNode> keyQuery = keyManager.createKeyQuery(ActiveNode.class,"ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();

        keyFieldValueList.add("name",name);
        keyQuery.defineQuery(keyFieldValueList);
        // Reads without a lock and never creates, so an unknown name just yields false.
        return keyQuery.getSingleResult(LockMode.NOLOCK) != null;
    }
}
