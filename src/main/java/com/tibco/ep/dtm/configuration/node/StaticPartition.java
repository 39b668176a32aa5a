package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * The properties specific to one static partition.
 */
final class StaticPartition extends Configuration {

    /**
     * The ranking for this static partition. The default value is 1.
     */
    long rank = 1;

    /**
     * Gets a String representation of this configuration.
     *
     * @return a String representation of this configuration.
     */
    @Override
    public String toString() {
        // Only rank is printed, so partitions with equal rank print the same.
        return "StaticPartition [rank=" + rank + "]";
    }

}
