package com.kabira.platform;

/**
 * Stand-in for the host runtime: a resource, such as a remote node, is not available.
 */
public class ResourceUnavailableException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ResourceUnavailableException(String message)
    {
        super(message);
    }
}
