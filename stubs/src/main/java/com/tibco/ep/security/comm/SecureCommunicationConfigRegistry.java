package com.tibco.ep.security.comm;

import com.tibco.ep.security.SecurityRuntimeException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

/**
 * Stand-in for the host runtime: the secure communication profiles of the host settings
 * (secureCommunicationProfiles { name { ... } }).
 */
public class SecureCommunicationConfigRegistry
{
    private static final SecureCommunicationConfigRegistry s_instance = new SecureCommunicationConfigRegistry();

    public static SecureCommunicationConfigRegistry getInstance()
    {
        return s_instance;
    }

    public SecureCommunicationServerConfig getServerConfig(String profileName)
    {
        ConfigValue profile = ConfigFactory.load().getObject("secureCommunicationProfiles").get(profileName);
        if (!(profile instanceof ConfigObject))
        {
            throw new SecurityRuntimeException("Unknown secure communication profile " + profileName, null);
        }
        return new SecureCommunicationServerConfig(((ConfigObject)profile).toConfig());
    }
}
