package com.tibco.ep.dtm.tunable;

import com.kabira.platform.OutParameter;
import com.kabira.platform.highavailability.NodeNotifier;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: distribution. Starting it binds a server socket for each entry
 * of the listener address list ("IPv4/TCP:address:port", address "" for all), on the first free
 * port from the configured one through the search ports, then reports the host settings'
 * activeNodes active; stopping it closes them and reports those nodes unavailable.
 */
public final class DistributionAPI
{
    private static final Logger logger = LoggerFactory.getLogger(DistributionAPI.class);
    private static final List<ServerSocket> s_listeners = new ArrayList<>();
    private static final HashMap<String, Object> s_settings = new HashMap<>();
    private static String s_listenerAddressList = "";
    private static int s_numberSearchPorts = 20;
    private static boolean s_running = false;
    private static SecurityConfiguration s_security = new SecurityConfiguration();

    private DistributionAPI()
    {
    }

    public static synchronized String getListenerAddressList()
    {
        return s_listenerAddressList;
    }

    public static synchronized void setListenerAddressList(String[] listenerAddressList)
    {
        s_listenerAddressList = String.join(",", listenerAddressList);
        logger.info("Distribution listener address list set to \"{}\"", s_listenerAddressList);
    }

    public static synchronized void setNumberSearchPorts(int numberSearchPorts)
    {
        s_numberSearchPorts = numberSearchPorts;
        record("numberSearchPorts", numberSearchPorts);
    }

    public static void setTcoNoDelayEnabled(boolean value)
    {
        record("tcpNoDelayEnabled", value);
    }

    public static void setMaximumPDUSizeBytes(int value)
    {
        record("maximumPDUSizeBytes", value);
    }

    public static void setNodeActiveTimeoutSeconds(int value)
    {
        record("nodeActiveTimeoutSeconds", value);
    }

    public static void setDynamicDiscoveryEnabled(boolean value)
    {
        record("dynamicDiscoveryEnabled", value);
    }

    public static void setKeepAliveSendIntervalSeconds(int value)
    {
        record("keepAliveSendIntervalSeconds", value);
    }

    public static void setNonResponseTimeoutSeconds(int value)
    {
        record("nonResponseTimeoutSeconds", value);
    }

    public static void setDeferredWritesEnabled(boolean value)
    {
        record("deferredWritesEnabled", value);
    }

    public static synchronized Object getSetting(String name)
    {
        return s_settings.get(name);
    }

    public static synchronized boolean isDistributionRunning()
    {
        return s_running;
    }

    public static synchronized void startDistribution(OutParameter<String> output)
    {
        output.setValue("");
        for (String entry : s_listenerAddressList.split(","))
        {
            if (entry.isEmpty())
            {
                continue;
            }
            String address = entry.substring(entry.indexOf(':') + 1, entry.lastIndexOf(':'));
            int port = Integer.parseInt(entry.substring(entry.lastIndexOf(':') + 1));
            String error = "";
            for (int candidate = port; candidate < port + Math.max(s_numberSearchPorts, 1); candidate++)
            {
                ServerSocket socket = null;
                try
                {
                    socket = new ServerSocket();
                    socket.bind(address.isEmpty() ? new InetSocketAddress(candidate) : new InetSocketAddress(InetAddress.getByName(address), candidate));
                    s_listeners.add(socket);
                    logger.info("Distribution listening on {} port {}", entry, candidate);
                    error = null;
                    break;
                }
                catch (IOException e)
                {
                    error = "Unable to listen on " + entry + ": " + e.getMessage();
                    close(socket);
                }
            }
            if (error != null)
            {
                output.setValue(error);
                s_listeners.forEach(DistributionAPI::close);
                s_listeners.clear();
                return;
            }
        }
        s_running = true;
        logger.info("Distribution started");
        for (String node : ConfigFactory.load().getStringList("activeNodes"))
        {
            NodeNotifier.report(node, true);
        }
    }

    public static synchronized void stopDistribution()
    {
        s_listeners.forEach(DistributionAPI::close);
        s_listeners.clear();
        if (s_running)
        {
            s_running = false;
            logger.info("Distribution stopped");
            for (String node : ConfigFactory.load().getStringList("activeNodes"))
            {
                NodeNotifier.report(node, false);
            }
        }
    }

    public static synchronized void setSecurityConfiguration(SecurityConfiguration securityConfiguration)
    {
        s_security = securityConfiguration;
        logger.info("Distribution security set to {}", describe(securityConfiguration));
    }

    public static synchronized SecurityConfiguration getSecurityConfiguration()
    {
        return s_security;
    }

    public static void auditSecurityConfiguration(SecurityConfiguration securityConfiguration, OutParameter<String> output)
    {
        output.setValue(securityConfiguration.openStores());
    }

    public static void updateSecurity(SecurityConfiguration securityConfiguration, OutParameter<String> output)
    {
        output.setValue(securityConfiguration.openStores());
        if (output.getValue().isEmpty())
        {
            setSecurityConfiguration(securityConfiguration);
        }
    }

    private static String describe(SecurityConfiguration securityConfiguration)
    {
        return securityConfiguration == null || !securityConfiguration.configurationExists ? "none"
            : "keystore " + securityConfiguration.keystore + ", truststore " + securityConfiguration.truststore;
    }

    private static synchronized void record(String name, Object value)
    {
        s_settings.put(name, value);
        logger.info("Distribution {} set to {}", name, value);
    }

    private static void close(ServerSocket socket)
    {
        try
        {
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
