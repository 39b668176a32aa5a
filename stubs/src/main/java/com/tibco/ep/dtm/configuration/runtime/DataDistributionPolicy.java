package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: the runtime side of a data distribution policy of the host
 * settings, made by the host as the node starts.
 */
@Key(name = "ByName", fields = "name")
public class DataDistributionPolicy
{
    private static final Logger logger = LoggerFactory.getLogger(DataDistributionPolicy.class);
    public final String name;

    DataDistributionPolicy(@KeyField(fieldName = "name") String name)
    {
        this.name = name;
    }

    public static DataDistributionPolicy getOrCreate(String name)
    {
        KeyQuery<DataDistributionPolicy> query = new KeyManager<DataDistributionPolicy>().createKeyQuery(DataDistributionPolicy.class, "ByName");
        KeyFieldValueList values = new KeyFieldValueList();
        values.add("name", name);
        query.defineQuery(values);
        return query.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }

    public void activate() throws HighAvailabilityException
    {
        logger.info("Data distribution policy {} activated", name);
    }

    public void deactivate()
    {
        logger.info("Data distribution policy {} deactivated", name);
    }
}
