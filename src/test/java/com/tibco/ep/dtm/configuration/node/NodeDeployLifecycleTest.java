/*
 * Loads NodeDeploy configurations through the configuration service and checks what each step
 * yields. It checks the node-type additions a load produces, how activation and replacement drive
 * the web server delegate and the distribution activator, and what deactivation and removal leave
 * behind. It also checks the load, activation and schema errors that are reported. The host
 * settings define one node type, "small", which the typed load refers to. No test clears the node
 * between tests; each one loads under a configuration name of its own.
 */
package com.tibco.ep.dtm.configuration.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.switchadmin.Node.EventBus;
import com.kabira.platform.switchadmin.Node.Flusher;
import com.kabira.platform.switchadmin.Node.MemoryThrottle;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationService;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;

import java.net.ServerSocket;
import java.text.MessageFormat;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 2 to 5 and 11: a deployment loaded, activated, replaced, deactivated and removed through
 * the configuration service, and files the schema rejects.
 */
class NodeDeployLifecycleTest
{
    @BeforeAll
    static void start() throws Exception
    {
        // checksPerSecond, thresholdPercentage, noDestinationTimeoutSeconds, flushIntervalSeconds
        // and maximumObjectsPerType are the values the first test reads back from the three
        // additions.
        Deployments.start("execution.nodeTypes.small { checksPerSecond = 2, thresholdPercentage = 80, "
            + "noDestinationTimeoutSeconds = 30, flushIntervalSeconds = 5, maximumObjectsPerType = 1000 }");
    }

    private static String nodes(String local)
    {
        return "nodes { \"A.test\" { " + local + " }, \"B.test\" {} }";
    }

    @Test
    void loadAddsTheNodeTypeSettings() throws Exception
    {
        Version version = Deployments.load("typed", "1", nodes("nodeType = small"));
        // The additions are expected in a fixed order: memory throttle, event bus, flusher.
        // checksPerSecond 2 is expected to reappear as the throttle's frequency.
        MemoryThrottle throttle = (MemoryThrottle)version.getAdditions().get(0);
        EventBus eventBus = (EventBus)version.getAdditions().get(1);
        Flusher flusher = (Flusher)version.getAdditions().get(2);
        assertEquals(2, throttle.frequency);
        assertEquals(80, throttle.thresholdPercentage);
        assertEquals(30, eventBus.noDestinationTimeoutSeconds);
        assertEquals(5, flusher.flushIntervalSeconds);
        assertEquals(1000, flusher.maximumObjectsPerType);
        // The throttle's groupId is the configuration name passed to load.
        assertEquals("typed", throttle.groupId);
    }

    @Test
    void loadWithoutANodeTypeUsesATemporaryDefault() throws Exception
    {
        Version version = Deployments.load("untyped", "1", nodes(""));
        // With no nodeType, the throttle threshold is expected to be 100, unlike the 80 that
        // "small" sets.
        assertEquals(100, ((MemoryThrottle)version.getAdditions().get(0)).thresholdPercentage);
    }

    @Test
    void loadFailsWithoutTheLocalNode() throws Exception
    {
        ConfigurationException e = assertThrows(ConfigurationException.class,
            () -> Deployments.load("elsewhere", "1", "nodes { \"B.test\" {} }"));
        // The body defines only B.test, so the local node A.test is missing and the load fails
        // with its name.
        assertEquals(MessageFormat.format(NodeDeployMessageBundle.ERROR_NODE_NOT_FOUND, Deployments.LOCAL), e.getMessage());
    }

    @Test
    void activateReplaceDeactivateAndRemove() throws Exception
    {
        Version first = Deployments.load("web", "1", nodes("communication.administration.webPort = 18101"));
        ConfigurationService.activate(first);
        assertEquals(18101, WebServerDelegate.getWebServerDelegate().getPortNumber());
        // Only the port is configured in version 1, so LIMITED_FILE_SIZE file size handling is
        // expected as a default in the delegate's settings.
        assertTrue(WebServerDelegate.getWebServerDelegate().getSettings().contains("fileSizeHandling=LIMITED_FILE_SIZE"));

        // Version 2 of the same configuration changes the port and turns off the web UI.
        // Activating it must deactivate version 1.
        Version second = Deployments.load("web", "2", nodes("communication.administration { webPort = 18102, webUIEnable = false }"));
        ConfigurationService.activate(second);
        assertTrue(ConfigurationService.isActive(second));
        assertFalse(ConfigurationService.isActive(first));
        assertEquals(18102, WebServerDelegate.getWebServerDelegate().getPortNumber());
        assertTrue(WebServerDelegate.getWebServerDelegate().getSettings().contains("uiEnable=false"));
        // Once version 1 has been replaced, no distribution activator is registered for its
        // NodeDeploy.
        assertEquals(null, NodeDeployDistributionActivator.get((NodeDeploy)first.getConfigs().get(0)));

        ConfigurationService.deactivate(second);
        // Deactivating leaves the delegate with port 0, and the activator for version 2 is gone as
        // well.
        assertEquals(0, WebServerDelegate.getWebServerDelegate().getPortNumber());
        assertEquals(null, NodeDeployDistributionActivator.get((NodeDeploy)second.getConfigs().get(0)));
        ConfigurationService.remove(second);
        assertFalse(ConfigurationService.getVersions().contains(second));
    }

    @Test
    void activateRejectsAWebServiceNamedOidcAndABusyWebPort() throws Exception
    {
        // The web service binding is named "oidc", which activation must reject while leaving the
        // version inactive.
        Version oidc = Deployments.load("oidc", "1", nodes("communication.administration.webServiceBindings.oidc {}"));
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> ConfigurationService.activate(oidc));
        assertEquals(NodeDeployMessageBundle.ERROR_INVALID_OIDC_WS_CONFIGURATION, e.getMessage());
        assertFalse(ConfigurationService.isActive(oidc));

        // The socket keeps its port bound while activation runs, so the configured web port is
        // taken and activation fails with that port number in the message.
        try (ServerSocket busy = new ServerSocket(0))
        {
            Version version = Deployments.load("busy", "1", nodes("communication.administration.webPort = " + busy.getLocalPort()));
            e = assertThrows(ConfigurationException.class, () -> ConfigurationService.activate(version));
            assertEquals(MessageFormat.format(NodeDeployMessageBundle.ERROR_WEB_PORT_UNAVAILABLE, busy.getLocalPort()), e.getMessage());
        }
    }

    @Test
    void schemaRejectsAnUnknownKeyAMissingMandatoryValueAndAnUnknownNodeType() throws Exception
    {
        // The three loads fail at schema level: an unknown key "colour", no nodes section at all,
        // and a nodeType that the host settings do not define.
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> Deployments.load("unknown", "1", nodes("colour = blue")));
        assertTrue(e.getMessage().endsWith("configuration.NodeDeploy.nodes.A.test.colour: unknown key"), e.getMessage());
        e = assertThrows(ConfigurationException.class, () -> Deployments.load("mandatory", "1", ""));
        assertTrue(e.getMessage().endsWith("configuration.NodeDeploy.nodes: missing mandatory value"), e.getMessage());
        e = assertThrows(ConfigurationException.class, () -> Deployments.load("reference", "1", nodes("nodeType = large")));
        assertTrue(e.getMessage().endsWith("nodeType: unknown NodeType large"), e.getMessage());
    }
}
