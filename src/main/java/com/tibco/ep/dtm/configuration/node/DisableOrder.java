/*
 * Public enum with two constants for the order of disabling.
 */
package com.tibco.ep.dtm.configuration.node;

public enum DisableOrder
{
    REVERSE_CONFIGURATION, REVERSE_LOCAL_THEN_REMOTE
}
