package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.ConfigurationListener;

/**
 * Stand-in for the host runtime: a listener for the versions of one configuration type.
 */
public abstract class Notifier extends ConfigurationListener
{
    private final String m_type;

    protected Notifier(String type, ActivatedCatchup catchup)
    {
        m_type = type;
    }

    public String getType()
    {
        return m_type;
    }
}
