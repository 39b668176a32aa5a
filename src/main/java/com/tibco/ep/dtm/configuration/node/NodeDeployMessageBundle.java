/*
 * Holds the node deployment error and warning message texts as public static strings. The static
 * initializer passes this class to initializeMessages when the class is first initialized, which
 * is where these fields get their values; each is null before that, and Java runs that initializer
 * before any outside code can read them.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.logging.MessageBundle;

public class NodeDeployMessageBundle extends MessageBundle
{
    public static String ERROR_NODE_NOT_FOUND;
    public static String ERROR_ZONE_NOT_DEFINED;
    public static String ERROR_STATIC_PARTITION_NO_ZONE;
    public static String ERROR_REGEXP;
    public static String ERROR_PROXY_NODE;
    public static String ERROR_MULTIPLE_ACTIVE;
    public static String ERROR_ACTIVE_AND_REPLICA;
    public static String ERROR_ROUTER_NOT_FOUND;
    public static String ERROR_ROUTER_CLASS_NOT_FOUND;
    public static String ERROR_PROXY_SKIPPED_ADMIN_PORT;
    public static String ERROR_PROXY_SKIPPED_ADMIN_ADDRESS;
    public static String ERROR_PROXY_SKIPPED_DATA_PORT;
    public static String ERROR_PROXY_SKIPPED_DATA_ADDRESS;
    public static String ERROR_DISTRIBUTION_START;
    public static String ERROR_DISTRIBUTION_UPDATE_SECURITY;
    public static String ERROR_NO_ACTIVE;
    public static String ERROR_PROXY_ADDRESS_OVERLAP;
    public static String ERROR_INSUFFICIENT_SEARCH_PORTS;
    public static String ERROR_TRUSTSTORE_NOT_SET;
    public static String ERROR_WEB_PORT_UNAVAILABLE;
    public static String ERROR_INVALID_OIDC_WS_CONFIGURATION;
    public static String ERROR_MULTI_OIDC_REALM_CONFIGURATION;
    public static String ERROR_DIST_LISTENER_NOT_SUPPORTED;
    public static String WARNING_PROXY_FAILED;
    public static String WARNING_NODE_TIMEOUT;
    public static String WARNING_UNABLE_TO_REMOVE_FILE;

    static
    {
        // Any new message needs its own public static String field here so callers can reference
        // it by name like the others.
        initializeMessages(NodeDeployMessageBundle.class);
    }
}
