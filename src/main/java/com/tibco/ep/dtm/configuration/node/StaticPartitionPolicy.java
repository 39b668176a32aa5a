package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;

/**
 * Represents all the properties applicable to static partitions.
 */
final class StaticPartitionPolicy extends Configuration {

    /**
     * The order in which static partitions are disabled.
     */
    DisableOrder disableOrder = DisableOrder.REVERSE_CONFIGURATION;

    /**
     * By default enabling follows configuration order and disabling runs in reverse, so the last
     * partition enabled is the first disabled.
     */
    EnableOrder enableOrder = EnableOrder.CONFIGURATION;

    /**
     * Has no default, so it stays null unless configured.
     */
    Map<StaticPartition> staticPartitions;

    /**
     * A regex pattern of the nodes to load on.
     */
    String loadOnNodesPattern;

    @Override
    public String toString() {
        return "StaticPartitionPolicy [disableOrder=" + disableOrder + ", enableOrder=" + enableOrder
                + ", staticPartitions=" + staticPartitions + ", loadOnNodesPattern="
                + loadOnNodesPattern + "]";
    }
}
