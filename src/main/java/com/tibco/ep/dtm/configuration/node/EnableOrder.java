/*
 * Public enum with two constants for the order of enabling.
 */
package com.tibco.ep.dtm.configuration.node;

public enum EnableOrder
{
    CONFIGURATION, REMOTE_THEN_LOCAL
}
