package com.tibco.ep.dtm.discovery;

/**
 * Stand-in for the host runtime: a service cannot be published.
 */
public class DiscoveryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DiscoveryException(String message)
    {
        super(message);
    }
}
