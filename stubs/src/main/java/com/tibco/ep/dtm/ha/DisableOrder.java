package com.tibco.ep.dtm.ha;

/**
 * Stand-in for the host runtime: the order in which static partitions are disabled.
 */
public enum DisableOrder
{
    REVERSE_ORDERED, REVERSE_LOCAL_THEN_REMOTE
}
