/*
 * One listener interface for distribution data; port 0 and an empty address are the defaults, and
 * the deprecated secure flag is still printed by toString.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class DistributionListenerInterface extends Configuration
{
    long dataTransportPort = 0;

    @Deprecated
    boolean secure = false;

    String address = "";

    @Override
    public String toString()
    {
        return "DistributionListenerInterface [dataTransportPort=" + dataTransportPort + ", secure=" + secure + ", address=" + address + "]";
    }
}
