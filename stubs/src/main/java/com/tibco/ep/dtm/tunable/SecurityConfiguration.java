package com.tibco.ep.dtm.tunable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Stand-in for the host runtime: the security settings of distribution and of the administration
 * listener.
 */
public class SecurityConfiguration
{
    public boolean configurationExists;
    public String keystore;
    public String keystorePassword;
    public String truststore;
    public String truststorePassword;
    public boolean requiresClientAuthentication;
    public String[] cipherList;
    public String[] protocolVersionList;

    /**
     * Opens the key and trust stores as PKCS12 with their passwords; gives the error, or "".
     */
    public String openStores()
    {
        if (!configurationExists)
        {
            return "";
        }
        String[][] stores = {{keystore, keystorePassword}, {truststore, truststorePassword}};
        for (String[] store : stores)
        {
            if (store[0] != null && !store[0].isEmpty())
            {
                try
                {
                    open(store[0], "PKCS12", store[1]);
                }
                catch (IOException | GeneralSecurityException e)
                {
                    return "Unable to open " + store[0] + ": " + e.getMessage();
                }
            }
        }
        return "";
    }

    /**
     * Loads the store of that type at path with its password.
     */
    public static KeyStore open(String path, String type, String password) throws IOException, GeneralSecurityException
    {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream input = new FileInputStream(path))
        {
            store.load(input, password == null ? null : password.toCharArray());
        }
        return store;
    }
}
