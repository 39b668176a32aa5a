/*
 * Settings for one availability zone; dataDistributionPolicy must be given, a dynamic partition
 * policy is present by default, and the static policy and quorum pattern stay null unless set.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class AvailabilityZone extends Configuration
{
    /**
     * Boxed Long so null can mean not set, unlike a primitive 0.
     */
    Long percentageOfVotes; // default is undefined
    Long minimumNumberOfVotes; // default is undefined

    @Mandatory
    String dataDistributionPolicy;

    DynamicPartitionPolicy dynamicPartitionPolicy = new DynamicPartitionPolicy();
    StaticPartitionPolicy staticPartitionPolicy;
    String quorumMemberPattern;

    @Override
    public String toString()
    {
        return "AvailabilityZone [percentageOfVotes=" + percentageOfVotes + ", minimumNumberOfVotes=" + minimumNumberOfVotes + ", dynamicPartitionPolicy=" + dynamicPartitionPolicy
                + ", staticPartitionPolicy=" + staticPartitionPolicy + ", quorumMemberPattern=" + quorumMemberPattern + "]";
    }
}
