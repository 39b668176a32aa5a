/*
 * Communication settings for a node, with defaults used when a field is absent: discovery on port
 * 54321 with 20 search ports, no discovery request addresses, one listener interface built with
 * its own defaults, default administration and proxy discovery settings, and no secure
 * communication profile name.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

import java.util.Arrays;

final class Communication extends Configuration
{
    long discoveryPort = 54321;
    String[] discoveryRequestAddresses = new String[0];
    long numberSearchPorts = 20;
    DistributionListenerInterface[] distributionListenerInterfaces = {new DistributionListenerInterface()};
    Administration administration = new Administration();
    ProxyDiscovery proxyDiscovery = new ProxyDiscovery();
    String secureCommunicationProfileName;

    @Override
    public String toString()
    {
        return "Communication [discoveryPort=" + discoveryPort + ", discoveryRequestAddresses=" + Arrays.toString(discoveryRequestAddresses) + ", numberSearchPorts=" + numberSearchPorts
                + ", distributionListenerInterfaces=" + Arrays.toString(distributionListenerInterfaces) + ", administration=" + administration + ", proxyDiscovery=" + proxyDiscovery
                + ", secureCommunicationProfileName=" + secureCommunicationProfileName + "]";
    }
}
