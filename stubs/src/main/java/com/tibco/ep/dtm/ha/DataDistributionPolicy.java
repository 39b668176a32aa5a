package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

/**
 * Stand-in for the host runtime: a data distribution policy of the host settings
 * (dataDistributionPolicies { name = STATIC | DYNAMIC }), a managed object keyed by its name.
 */
@Key(name = "ByName", fields = "name")
public abstract class DataDistributionPolicy
{
    public final String name;

    protected DataDistributionPolicy(String name)
    {
        this.name = name;
    }

    /**
     * The policy of that name, or null when the host settings have none.
     */
    public static DataDistributionPolicy get(String name)
    {
        ConfigValue kind = ConfigFactory.load().getObject("dataDistributionPolicies").get(name);
        if (kind == null)
        {
            return null;
        }
        return "STATIC".equals(kind.unwrapped()) ? StaticDataDistributionPolicy.getOrCreate(name) : getOrCreate(DynamicDataDistributionPolicy.class, name);
    }

    static <T extends DataDistributionPolicy> T getOrCreate(Class<T> type, String name)
    {
        KeyQuery<T> query = new KeyManager<T>().createKeyQuery(type, "ByName");
        KeyFieldValueList values = new KeyFieldValueList();
        values.add("name", name);
        query.defineQuery(values);
        return query.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }
}
