package com.tibco.ep.dtm.ha;

/**
 * Stand-in for the host runtime: the order in which static partitions are enabled.
 */
public enum EnableOrder
{
    ORDERED, REMOTE_THEN_LOCAL
}
