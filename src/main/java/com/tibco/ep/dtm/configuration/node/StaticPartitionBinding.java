package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.highavailability.ReplicaNode;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * Properties for how one static partition is bound.
 */
final class StaticPartitionBinding extends Configuration {

    /**
     * Defines the valid types of bindings supported
     */
    enum Type {
        /**
         * Bind to the active copy of the distributed object.
         */
        ACTIVE,

        /**
         * Bind to a backup copy of a distributed object.
         */
        REPLICA;
    }

    /**
     * The type of binding to apply.
     */
    @Mandatory
    Type type;

    /**
     * The restoreFrom attribute.
     *
     * @deprecated This attribute has been deprecated.
     */
    @Deprecated
    boolean restoreFrom = false;

    /**
     * The replication mode for the partition, defaulting to SYNCHRONOUS.
     */
    ReplicaNode.ReplicationType replication = ReplicaNode.ReplicationType.SYNCHRONOUS;

    /**
     * Gets a String representation of this configuration.
     *
     * @return a String representation of this configuration.
     */
    @Override
    public String toString() {
        // The deprecated restoreFrom is left out, so a binding that sets it prints the same as one
        // that does not.
        return "StaticPartitionBinding [type=" + type + ", replication=" + replication + "]";
    }
}
