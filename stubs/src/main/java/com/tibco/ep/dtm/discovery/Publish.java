package com.tibco.ep.dtm.discovery;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: the services this node publishes for discovery, held in memory.
 */
public class Publish
{
    private static final Logger logger = LoggerFactory.getLogger(Publish.class);
    private static final Map<String, Service> s_services = new LinkedHashMap<>();

    public record Service(String type, String address, Map<String, String> properties)
    {
    }

    public void add(String name, String type, Optional<String> address, Optional<Map<String, String>> properties) throws DiscoveryException
    {
        Service service = new Service(type, address.orElse(""), new HashMap<>(properties.orElse(Map.of())));
        synchronized (s_services)
        {
            if (s_services.containsKey(name))
            {
                throw new DiscoveryException("Service " + name + " is already published");
            }
            s_services.put(name, service);
        }
        logger.info("Published {} service {} at {} with {}", type, name, service.address(), service.properties());
    }

    public void remove(String name) throws DiscoveryException
    {
        synchronized (s_services)
        {
            if (s_services.remove(name) != null)
            {
                logger.info("Removed service {}", name);
            }
        }
    }

    public static Service getService(String name)
    {
        synchronized (s_services)
        {
            return s_services.get(name);
        }
    }
}
