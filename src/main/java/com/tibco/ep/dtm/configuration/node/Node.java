/*
 * Configuration of one node: description, node type, engine bindings by name, communication
 * settings, configuration entries, zone memberships and router bindings. Every field except
 * nodeType starts with an empty or default value rather than null; nodeType stays null unless set
 * and is the only field marked as a map reference.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.runtime.NodeType;

import java.util.Arrays;

final class Node extends Configuration
{
    String description = "";
    @Configuration.MapReference
    NodeType nodeType;
    Map<EngineBinding> engines = new Map<EngineBinding>();
    Communication communication = new Communication();
    String[] configuration = new String[0];
    Map<AvailabilityZoneMembership> availabilityZoneMemberships = new Map<AvailabilityZoneMembership>();
    RouterBinding[] routerBindings = new RouterBinding[0];

    @Override
    public String toString()
    {
        return "Node [description=" + description + ", nodeType=" + nodeType + ", engines=" + engines + ", communication=" + communication
                + ", configuration=" + Arrays.toString(configuration) + ", availabilityZoneMemberships=" + availabilityZoneMemberships
                + ", routerBindings=" + Arrays.toString(routerBindings) + "]";
    }
}
