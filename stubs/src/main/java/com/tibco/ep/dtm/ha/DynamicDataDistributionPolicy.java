package com.tibco.ep.dtm.ha;

import com.kabira.platform.annotation.KeyField;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: a policy whose partitions move between primary and backup
 * members, chosen by node type and name pattern.
 */
public class DynamicDataDistributionPolicy extends DataDistributionPolicy
{
    private static final Logger logger = LoggerFactory.getLogger(DynamicDataDistributionPolicy.class);
    private final HashMap<String, RegionType> m_nodeTypes = new HashMap<>();
    private final HashMap<RegionType, String> m_nodePatterns = new HashMap<>();

    DynamicDataDistributionPolicy(@KeyField(fieldName = "name") String name)
    {
        super(name);
    }

    public synchronized void setNodeType(String nodeName, RegionType regionType)
    {
        m_nodeTypes.put(nodeName, regionType);
        logger.info("Policy {}: node {} is {}", name, nodeName, regionType);
    }

    public synchronized void setNodePattern(RegionType regionType, String pattern)
    {
        m_nodePatterns.put(regionType, pattern);
        logger.info("Policy {}: {} node pattern {}", name, regionType, pattern);
    }

    public synchronized RegionType getNodeType(String nodeName)
    {
        return m_nodeTypes.get(nodeName);
    }

    public synchronized String getNodePattern(RegionType regionType)
    {
        return m_nodePatterns.get(regionType);
    }
}
