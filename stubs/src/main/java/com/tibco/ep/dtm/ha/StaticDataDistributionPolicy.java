package com.tibco.ep.dtm.ha;

import com.kabira.platform.annotation.KeyField;

import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: a policy whose partitions are placed on named nodes, in order.
 */
public class StaticDataDistributionPolicy extends DataDistributionPolicy
{
    private static final Logger logger = LoggerFactory.getLogger(StaticDataDistributionPolicy.class);
    private final LinkedHashMap<String, StaticPartition> m_partitions = new LinkedHashMap<>();

    StaticDataDistributionPolicy(@KeyField(fieldName = "name") String name)
    {
        super(name);
    }

    public static StaticDataDistributionPolicy getOrCreate(String name)
    {
        return getOrCreate(StaticDataDistributionPolicy.class, name);
    }

    public void setDisableOrder(DisableOrder order)
    {
        logger.info("Policy {}: disable order {}", name, order);
    }

    public void setEnableOrder(EnableOrder order)
    {
        logger.info("Policy {}: enable order {}", name, order);
    }

    public void setLoadOnNodesPattern(String pattern)
    {
        logger.info("Policy {}: load on nodes {}", name, pattern);
    }

    public synchronized String[] getPartitions()
    {
        return m_partitions.keySet().toArray(new String[0]);
    }

    public synchronized StaticPartition getPartition(String partitionName)
    {
        return m_partitions.get(partitionName);
    }

    public synchronized StaticPartition getOrCreatePartition(String partitionName)
    {
        return m_partitions.computeIfAbsent(partitionName, created ->
        {
            logger.info("Policy {}: partition {} added", name, created);
            return new StaticPartition(created);
        });
    }

    public synchronized void removePartition(String partitionName)
    {
        m_partitions.remove(partitionName);
        logger.info("Policy {}: partition {} removed", name, partitionName);
    }
}
