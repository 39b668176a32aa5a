package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.Parser;
import com.typesafe.config.ConfigFactory;

/**
 * Stand-in for the host runtime: the node's execution settings, read once from the host settings
 * (execution { nodeTypes, dataTransport, transaction }) into a managed object.
 */
@Key(name = "ByName", fields = "name")
public class Execution extends Configuration
{
    public static class DataTransport extends Configuration
    {
        public boolean tcpNoDelayEnabled = true;
        public long maximumPDUSizeBytes = 1000000;
        public long nodeActiveTimeoutSeconds = 60;
        public long keepAliveSendIntervalSeconds = 1;
        public long nonResponseTimeoutSeconds = 2;
        public boolean deferredWritesEnabled = true;
    }

    public static class Transaction extends Configuration
    {
        public long numberCompletedTransactions = 1000;
        public long timeoutSeconds = 60;
        public long maximumBackoffMilliseconds = 10000;
    }

    final String name;
    public Map<NodeType> nodeTypes = new Map<>();
    public DataTransport dataTransport = new DataTransport();
    public Transaction transaction = new Transaction();

    Execution(@KeyField(fieldName = "name") String name)
    {
        this.name = name;
        try
        {
            Parser.fillFromHostSettings(this, ConfigFactory.load().getObject("execution"), "execution");
        }
        catch (ConfigurationException e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static Execution getOrCreate()
    {
        KeyQuery<Execution> query = new KeyManager<Execution>().createKeyQuery(Execution.class, "ByName");
        KeyFieldValueList values = new KeyFieldValueList();
        values.add("name", "execution");
        query.defineQuery(values);
        return query.getOrCreateSingleResult(LockMode.NOLOCK, null);
    }
}
