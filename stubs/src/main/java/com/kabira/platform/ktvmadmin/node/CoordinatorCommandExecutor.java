/*
 * updateSecurity checks the connection first: after the given stores open, if a trust store is
 * given and the listener settings name a key store, each key entry's certificate there must be in
 * the trust store, both read as PKCS12. It then opens the stores the properties file names and,
 * only when that gives an empty error, makes those properties the shared listener settings. Errors
 * come back through the output parameter.
 */
package com.kabira.platform.ktvmadmin.node;

import com.kabira.platform.OutParameter;
import com.tibco.ep.dtm.tunable.SecurityConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: a command to the administration listener. It connects with the
 * stores it is given (a trust store given must trust the certificate of a secured listener), reads
 * the security properties file, opens the stores it names and records them as the listener's
 * settings.
 */
public class CoordinatorCommandExecutor
{
    private static final Logger logger = LoggerFactory.getLogger(CoordinatorCommandExecutor.class);
    private static Properties s_listenerSettings = new Properties();
    private final SecurityConfiguration m_connection = new SecurityConfiguration();

    public CoordinatorCommandExecutor()
    {
        m_connection.configurationExists = true;
    }

    public void setKeystore(String keystore, String password)
    {
        m_connection.keystore = keystore;
        m_connection.keystorePassword = password;
    }

    public void setTruststore(String truststore, String password)
    {
        m_connection.truststore = truststore;
        m_connection.truststorePassword = password;
    }

    public void updateSecurity(String propertiesFile, OutParameter<String> output)
    {
        String error = connect();
        if (!error.isEmpty())
        {
            output.setValue("Unable to connect to the administration listener: " + error);
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(propertiesFile))
        {
            properties.load(input);
        }
        catch (IOException e)
        {
            output.setValue(e.getMessage());
            return;
        }
        SecurityConfiguration settings = new SecurityConfiguration();
        settings.configurationExists = true;
        settings.keystore = properties.getProperty("keyStore");
        settings.keystorePassword = properties.getProperty("keyStorePassword");
        settings.truststore = properties.getProperty("trustStore");
        settings.truststorePassword = properties.getProperty("trustStorePassword");
        output.setValue(settings.openStores());
        if (output.getValue().isEmpty())
        {
            setListenerSettings(properties);
            logger.info("Administration listener security set to profile \"{}\", keystore {}, truststore {}",
                properties.getProperty("name"), settings.keystore, settings.truststore);
        }
    }

    private String connect()
    {
        String error = m_connection.openStores();
        Properties listener = getListenerSettings();
        if (!error.isEmpty() || m_connection.truststore == null || listener.getProperty("keyStore", "").isEmpty())
        {
            return error;
        }
        try
        {
            KeyStore listenerKeys = SecurityConfiguration.open(listener.getProperty("keyStore"), "PKCS12", listener.getProperty("keyStorePassword"));
            KeyStore trusted = SecurityConfiguration.open(m_connection.truststore, "PKCS12", m_connection.truststorePassword);
            for (String alias : Collections.list(listenerKeys.aliases()))
            {
                if (listenerKeys.isKeyEntry(alias) && trusted.getCertificateAlias(listenerKeys.getCertificate(alias)) == null)
                {
                    return m_connection.truststore + " does not trust the administration listener";
                }
            }
            return "";
        }
        catch (IOException | GeneralSecurityException e)
        {
            return e.getMessage();
        }
    }

    private static synchronized void setListenerSettings(Properties properties)
    {
        s_listenerSettings = properties;
    }

    public static synchronized Properties getListenerSettings()
    {
        return s_listenerSettings;
    }
}
