/*
 * Holds the administration settings of a node's communication section, each field filled from
 * configuration or left at its default: transport and web ports of 0, an empty address, web access
 * and UI enabled, uploads limited to 5 megabytes, a timed cache of 15 minutes, a 5-minute idle
 * connection timeout and no web service bindings.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.webserver.delegate.WebServer;

final class Administration extends Configuration
{
    long transportPort = 0;
    String address = "";
    long webPort = 0;
    boolean webEnable = true;
    WebServer.WebFileSizeHandling webFileSizeHandling = WebServer.WebFileSizeHandling.LIMITED_FILE_SIZE;
    int webMaximumFileSizeMegabytes = 5;
    WebServer.WebFileCacheTimeHandling webFileCacheTimeHandling = WebServer.WebFileCacheTimeHandling.TIMED_CACHE;
    int webMaximumFileCacheTimeMinutes = 15;
    boolean webUIEnable = true;
    boolean webRelativeRedirectAllowed = true;
    int webIdleConnectionTimeoutMinutes = 5;
    Map<WebServiceBinding> webServiceBindings = new Map<WebServiceBinding>();

    @Override
    public String toString()
    {
        // The maximum file size, cache minutes and service bindings are not printed here.
        return "Administration [transportPort=" + transportPort + ", address=" + address + ", webPort=" + webPort
                + ", webRelativeRedirectAllowed=" + webRelativeRedirectAllowed + ", webEnable=" + webEnable
                + ", webFileCacheTimeHandling=" + webFileCacheTimeHandling.name()
                + ", webFileSizeHandling=" + webFileSizeHandling.name()
                + ", webUIEnable=" + webUIEnable + ", webIdleConnectionTimeoutMinutes=" + webIdleConnectionTimeoutMinutes + "]";
    }
}
