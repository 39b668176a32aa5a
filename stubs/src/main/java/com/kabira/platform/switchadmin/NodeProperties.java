/*
 * A synchronized, process-wide name-to-value map; an unset name gives null.
 */
package com.kabira.platform.switchadmin;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: the node's named properties.
 */
public final class NodeProperties
{
    private static final Logger logger = LoggerFactory.getLogger(NodeProperties.class);
    private static final HashMap<String, String> s_values = new HashMap<>();

    private NodeProperties()
    {
    }

    public static synchronized void setValue(String name, String value)
    {
        s_values.put(name, value);
        logger.info("Node property {} set to {}", name, value);
    }

    public static synchronized String getValue(String name)
    {
        return s_values.get(name);
    }
}
