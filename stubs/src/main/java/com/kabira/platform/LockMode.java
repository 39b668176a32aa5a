package com.kabira.platform;

/**
 * Stand-in for the host runtime: the lock a query takes. The in-memory store takes no locks.
 */
public enum LockMode
{
    NOLOCK, READLOCK, WRITELOCK
}
