package com.tibco.ep.security.realm;

import com.tibco.ep.security.realm.oidc.OIDCRealm;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;

/**
 * Stand-in for the host runtime: the realms of the host settings (authenticationRealms); an OIDC
 * realm is given as an OIDCRealm, any other as null.
 */
public class ShiroRealmRegistry
{
    private static final ShiroRealmRegistry s_instance = new ShiroRealmRegistry();

    public static ShiroRealmRegistry getInstance()
    {
        return s_instance;
    }

    public Object getRealm(String realmName)
    {
        ConfigValue kind = ConfigFactory.load().getObject("authenticationRealms").get(realmName);
        return kind != null && "OIDC".equals(kind.unwrapped()) ? new OIDCRealm(realmName) : null;
    }
}
