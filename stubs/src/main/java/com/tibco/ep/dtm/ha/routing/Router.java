package com.tibco.ep.dtm.ha.routing;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: a router of the user's, constructed with its name; configure
 * registers it.
 */
public abstract class Router
{
    private static final Logger logger = LoggerFactory.getLogger(Router.class);
    private static final HashMap<String, Router> s_routers = new HashMap<>();
    private final String m_name;

    protected Router(String name)
    {
        m_name = name;
    }

    public void configure()
    {
        synchronized (s_routers)
        {
            s_routers.put(m_name, this);
        }
        logger.info("Router {} of class {} configured", m_name, getClass().getName());
    }

    public static Router getRouter(String name)
    {
        synchronized (s_routers)
        {
            return s_routers.get(name);
        }
    }
}
