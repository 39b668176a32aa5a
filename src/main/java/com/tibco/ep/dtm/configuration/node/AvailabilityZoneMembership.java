/*
 * A node's membership in one zone: it carries 1 vote unless configured, and its dynamic and static
 * partition bindings stay null when not set.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

final class AvailabilityZoneMembership extends Configuration
{
    long votes = 1;
    DynamicPartitionBinding dynamicPartitionBinding;
    Map<StaticPartitionBinding> staticPartitionBindings;

    @Override
    public String toString()
    {
        return "AvailabilityZoneMembership [votes=" + votes + ", dynamicPartitionBinding=" + dynamicPartitionBinding
                + ", staticPartitionBindings=" + staticPartitionBindings + "]";
    }
}
