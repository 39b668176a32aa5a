package com.tibco.ep.dtm.configuration.runtime;

import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

/**
 * Stand-in for the host runtime: a router the host settings define (routers { name = class }).
 */
public class Router
{
    public final String name;
    public final String className;

    private Router(String name, String className)
    {
        this.name = name;
        this.className = className;
    }

    /**
     * The router of that name, or null.
     */
    public static Router get(String name)
    {
        ConfigValue className = ConfigFactory.load().getObject("routers").get(name);
        return className == null ? null : new Router(name, className.unwrapped().toString());
    }
}
