/*
 * Binds a node to dynamic partitions as PRIMARY or BACKUP; the type is mandatory, so it has no
 * default.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class DynamicPartitionBinding extends Configuration
{
    static enum Type 
    {
        PRIMARY, BACKUP;
    }

    @Mandatory
    Type type;

    @Override
    public String toString()
    {
        return "DynamicPartitionBinding [type=" + type + "]";
    }
}
