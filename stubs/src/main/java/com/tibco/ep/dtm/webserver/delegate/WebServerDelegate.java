package com.tibco.ep.dtm.webserver.delegate;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: records the settings the node's web server is given; without
 * arguments it resets them.
 */
public class WebServerDelegate
{
    private static final Logger logger = LoggerFactory.getLogger(WebServerDelegate.class);
    private static final WebServerDelegate s_instance = new WebServerDelegate();
    private int m_portNumber;
    private String m_settings = "";

    public static WebServerDelegate getWebServerDelegate()
    {
        return s_instance;
    }

    public synchronized void updateWebServerByConfigurationNotifier(boolean enable, long portNumber, String address,
        boolean relativeRedirectAllowed, boolean uiEnable, WebServer.WebFileSizeHandling fileSizeHandling,
        int maximumFileSizeMegabytes, WebServer.WebFileCacheTimeHandling fileCacheTimeHandling,
        int maximumFileCacheTimeMinutes, int idleConnectionTimeoutMinutes, String secureCommunicationProfileName,
        String[] webServices, String[] webServiceAuthenticationRealmNames)
    {
        m_portNumber = (int)portNumber;
        m_settings = "enable=" + enable + ", port=" + portNumber + ", address=" + address
            + ", relativeRedirectAllowed=" + relativeRedirectAllowed + ", uiEnable=" + uiEnable
            + ", fileSizeHandling=" + fileSizeHandling + ", maximumFileSizeMegabytes=" + maximumFileSizeMegabytes
            + ", fileCacheTimeHandling=" + fileCacheTimeHandling + ", maximumFileCacheTimeMinutes=" + maximumFileCacheTimeMinutes
            + ", idleConnectionTimeoutMinutes=" + idleConnectionTimeoutMinutes
            + ", secureCommunicationProfileName=" + secureCommunicationProfileName
            + ", webServices=" + Arrays.toString(webServices) + ", realms=" + Arrays.toString(webServiceAuthenticationRealmNames);
        logger.info("Web server set to {}", m_settings);
    }

    public synchronized void updateWebServerByConfigurationNotifier()
    {
        m_portNumber = 0;
        m_settings = "";
        logger.info("Web server reset");
    }

    public synchronized int getPortNumber()
    {
        return m_portNumber;
    }

    public synchronized String getSettings()
    {
        return m_settings;
    }
}
