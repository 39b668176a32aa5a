package com.tibco.ep.dtm.ha;

/**
 * Stand-in for the host runtime: the kind of member of a dynamic data distribution policy.
 */
public enum RegionType
{
    PRIMARY, BACKUP
}
