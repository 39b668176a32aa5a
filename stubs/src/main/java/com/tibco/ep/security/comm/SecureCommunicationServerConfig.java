package com.tibco.ep.security.comm;

import com.typesafe.config.Config;

/**
 * Stand-in for the host runtime: a secure communication server profile of the host settings.
 */
public class SecureCommunicationServerConfig
{
    private final Config m_settings;

    SecureCommunicationServerConfig(Config settings)
    {
        m_settings = settings;
    }

    private String get(String key)
    {
        return m_settings.hasPath(key) ? m_settings.getString(key) : null;
    }

    public String getKeyStore()
    {
        return get("keyStore");
    }

    public String getKeyStoreType()
    {
        return m_settings.hasPath("keyStoreType") ? get("keyStoreType") : "PKCS12";
    }

    public String getKeyStorePassword()
    {
        return get("keyStorePassword");
    }

    public String getKeyPassword()
    {
        return get("keyPassword");
    }

    public String getTrustStore()
    {
        return get("trustStore");
    }

    public String getTrustStoreType()
    {
        return m_settings.hasPath("trustStoreType") ? get("trustStoreType") : "PKCS12";
    }

    public String getTrustStorePassword()
    {
        return get("trustStorePassword");
    }

    public boolean isRequireClientAuthentication()
    {
        return m_settings.hasPath("requireClientAuthentication") && m_settings.getBoolean("requireClientAuthentication");
    }
}
