/*
 * Member patterns for dynamic partitions: the primary pattern defaults to ".*", which as a regular
 * expression matches any name, while the backup pattern stays null unless set.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class DynamicPartitionPolicy extends Configuration
{
    String primaryMemberPattern = ".*";
    String backupMemberPattern;

    @Override
    public String toString()
    {
        return "DynamicPartitionPolicy [primaryMemberPattern=" + primaryMemberPattern + ", backupMemberPattern=" + backupMemberPattern + "]";
    }
}
