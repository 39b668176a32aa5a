package com.tibco.ep.security.realm.oidc;

/**
 * Stand-in for the host runtime: an OpenID Connect authentication realm.
 */
public class OIDCRealm
{
    public final String name;

    public OIDCRealm(String name)
    {
        this.name = name;
    }
}
