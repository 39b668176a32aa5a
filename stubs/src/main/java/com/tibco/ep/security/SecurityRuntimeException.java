package com.tibco.ep.security;

/**
 * Stand-in for the host runtime: a security setting cannot be read or used.
 */
public class SecurityRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public SecurityRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
