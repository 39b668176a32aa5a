package com.tibco.ep.dtm.configuration.security;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.typesafe.config.ConfigFactory;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: the secure communication profiles of the host settings, with the
 * configurations that reference each of them.
 */
public class SecureCommunicationProfileRegistry
{
    private static final Logger logger = LoggerFactory.getLogger(SecureCommunicationProfileRegistry.class);
    private static final SecureCommunicationProfileRegistry s_instance = new SecureCommunicationProfileRegistry();
    private final HashMap<String, Set<String>> m_references = new HashMap<>();

    public static SecureCommunicationProfileRegistry getInstance()
    {
        return s_instance;
    }

    public void checkIsReferenceable(String profileName) throws ConfigurationException
    {
        if (!ConfigFactory.load().getObject("secureCommunicationProfiles").containsKey(profileName))
        {
            throw new ConfigurationException("Secure communication profile " + profileName + " is not defined");
        }
    }

    public synchronized void addReferenceFrom(String referencer, String version, String profileName)
    {
        m_references.computeIfAbsent(profileName, name -> new LinkedHashSet<>()).add(referencer);
        logger.info("Profile {} referenced from {}version {}", profileName, referencer, version);
    }

    public synchronized void removeReferenceFrom(String referencer, String profileName)
    {
        getReferencesTo(profileName).remove(referencer);
        logger.info("Profile {} no longer referenced from {}", profileName, referencer);
    }

    public synchronized Set<String> getReferencesTo(String profileName)
    {
        return m_references.computeIfAbsent(profileName, name -> new LinkedHashSet<>());
    }
}
