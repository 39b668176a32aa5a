package com.tibco.ep.dtm.tunable;

import com.typesafe.config.ConfigFactory;

/**
 * Stand-in for the host runtime: the engines of this node, from the host settings (engines).
 */
public final class EngineAPI
{
    private EngineAPI()
    {
    }

    public static String[] getEngines()
    {
        return ConfigFactory.load().getStringList("engines").toArray(new String[0]);
    }
}
