package com.tibco.ep.security.comm;

import com.tibco.ep.dtm.tunable.SecurityConfiguration;
import com.tibco.ep.security.SecurityRuntimeException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the host runtime: builds a TLS context from a profile's key and trust stores.
 */
public final class SecureCommunicationContextFactory
{
    private SecureCommunicationContextFactory()
    {
    }

    public static SSLContext createSSLContext(SecureCommunicationServerConfig profile)
    {
        try
        {
            KeyManagerFactory keyManagers = null;
            if (profile.getKeyStore() != null)
            {
                String keyPassword = profile.getKeyPassword() != null ? profile.getKeyPassword() : profile.getKeyStorePassword();
                keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(SecurityConfiguration.open(profile.getKeyStore(), profile.getKeyStoreType(), profile.getKeyStorePassword()), chars(keyPassword));
            }
            TrustManagerFactory trustManagers = null;
            if (profile.getTrustStore() != null)
            {
                trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(SecurityConfiguration.open(profile.getTrustStore(), profile.getTrustStoreType(), profile.getTrustStorePassword()));
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers == null ? null : keyManagers.getKeyManagers(), trustManagers == null ? null : trustManagers.getTrustManagers(), null);
            return context;
        }
        catch (IOException | GeneralSecurityException e)
        {
            throw new SecurityRuntimeException(e.getMessage(), e);
        }
    }

    private static char[] chars(String password)
    {
        return password == null ? null : password.toCharArray();
    }
}
