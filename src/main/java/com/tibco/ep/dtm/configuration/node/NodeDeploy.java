/*
 * Top-level deployment configuration: the node map is mandatory and is where
 * NodeDeployDistributionActivator looks up the local node by name, while global configuration and
 * zones default to empty.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

import java.util.Arrays;

public final class NodeDeploy extends Configuration
{
    String[] globalConfiguration = new String[0];
    @Mandatory
    Map<Node> nodes;

    Map<AvailabilityZone> availabilityZones = new Map<AvailabilityZone>();

    @Override
    public String toString()
    {
        return "NodeDeploy [globalConfiguration=" + Arrays.toString(globalConfiguration) + ", nodes=" + nodes + ", availabilityZones=" + availabilityZones + "]";
    }
}
