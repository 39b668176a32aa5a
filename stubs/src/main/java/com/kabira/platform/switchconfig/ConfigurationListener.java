package com.kabira.platform.switchconfig;

import java.util.List;

/**
 * Stand-in for the host runtime: told by the configuration service of each change to a version
 * of its configuration type. Every call is a no-op unless overridden.
 */
public abstract class ConfigurationListener
{
    public enum ActivatedCatchup
    {
        DoNotNotifyForCurrentActiveVersions
    }

    public void loaded(Version version, List<Config> additions) throws ConfigurationException
    {
    }

    public void auditActivate(Version version) throws ConfigurationException
    {
    }

    public void activated(Version version)
    {
    }

    public void deactivated(Version version)
    {
    }

    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException
    {
    }

    public void replaced(Version deactivating, Version activating)
    {
    }

    public void removed(Version version)
    {
    }
}
