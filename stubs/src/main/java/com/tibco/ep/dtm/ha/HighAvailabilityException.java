package com.tibco.ep.dtm.ha;

/**
 * Stand-in for the host runtime: a high availability setting cannot be applied.
 */
public class HighAvailabilityException extends Exception
{
    private static final long serialVersionUID = 1L;

    public HighAvailabilityException(String message)
    {
        super(message);
    }
}
