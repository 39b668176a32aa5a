package com.kabira.platform.component;

/**
 * Stand-in for the host runtime: a component failed to start.
 */
public class ComponentException extends Exception
{
    private static final long serialVersionUID = 1L;
}
