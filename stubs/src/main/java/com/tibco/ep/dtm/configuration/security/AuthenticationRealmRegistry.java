package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.typesafe.config.ConfigFactory;

/**
 * Stand-in for the host runtime: the authentication realms of the host settings
 * (authenticationRealms { name = OIDC | LOCAL }).
 */
public class AuthenticationRealmRegistry
{
    private static final AuthenticationRealmRegistry s_instance = new AuthenticationRealmRegistry();

    public static AuthenticationRealmRegistry getInstance()
    {
        return s_instance;
    }

    public void checkIsReferenceable(String realmName) throws ConfigurationException
    {
        if (!ConfigFactory.load().getObject("authenticationRealms").containsKey(realmName))
        {
            throw new ConfigurationException("Authentication realm " + realmName + " is not defined");
        }
    }
}
