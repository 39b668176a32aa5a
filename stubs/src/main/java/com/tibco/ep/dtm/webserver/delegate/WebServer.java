package com.tibco.ep.dtm.webserver.delegate;

/**
 * Stand-in for the host runtime: the web server's file handling choices.
 */
public final class WebServer
{
    private WebServer()
    {
    }

    public enum WebFileSizeHandling
    {
        LIMITED_FILE_SIZE
    }

    public enum WebFileCacheTimeHandling
    {
        TIMED_CACHE
    }
}
