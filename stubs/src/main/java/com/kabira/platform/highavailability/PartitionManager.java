package com.kabira.platform.highavailability;

import com.kabira.platform.ResourceUnavailableException;

/**
 * Stand-in for the host runtime: the local node and the nodes reported active are available.
 */
public final class PartitionManager
{
    private PartitionManager()
    {
    }

    public static void waitForNode(String nodeName) throws ResourceUnavailableException
    {
        if (!nodeName.equals(System.getProperty("com.kabira.platform.node.name")) && !NodeNotifier.isActive(nodeName))
        {
            throw new ResourceUnavailableException("node " + nodeName + " is not active");
        }
    }

    /**
     * A stable location code for the node name.
     */
    public static String hashLocationAsString(String nodeName)
    {
        return Integer.toUnsignedString(nodeName.hashCode());
    }
}
