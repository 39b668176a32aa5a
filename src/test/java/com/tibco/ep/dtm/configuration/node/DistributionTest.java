/*
 * Deploys node configurations with a distribution section to one shared node and checks what
 * happens as the node starts and stops. It checks that the distribution listeners come up with the
 * configured addresses and settings, that proxy services are published for remote nodes matched by
 * proxyDiscovery, and that ActiveNode records appear and vanish. Load-time audits are checked too,
 * through the exact ConfigurationException messages built from NodeDeployMessageBundle. After each
 * test the node is stopped and its deployment removed, so every test begins with no deployment.
 */
package com.tibco.ep.dtm.configuration.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.switchadmin.StandInNode;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.dtm.tunable.DistributionAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.text.MessageFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 6, 7 and 9: distribution, proxy discovery and remote node tracking as the node starts and
 * stops, and the audits they rest on.
 */
class DistributionTest
{
    /**
     * Created once for the class and shared by every test. The host settings passed at start
     * therefore apply to all of them.
     */
    private static StandInNode node;

    @BeforeAll
    static void start() throws Exception
    {
        // Lists B.test as an active node and sets nodeActiveTimeoutSeconds to 30. The first test
        // reads that value back, and relies on the list to find B.test tracked after startNode.
        node = Deployments.start("activeNodes = [\"B.test\"], execution.dataTransport.nodeActiveTimeoutSeconds = 30");
    }

    @AfterEach
    void stop() throws Exception
    {
        // Stopping before removing lets the next test deploy onto a node with no running
        // distribution and no deployment.
        node.stopNode();
        node.removeNode();
    }

    /**
     * Asks the operating system for an unused port by binding port 0. The socket closes when the
     * try block ends, so the returned port is free for a deployment to bind.
     */
    private static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Builds the NodeDeploy body with a communication section for local A.test and one for remote
     * B.test. Either string may be empty, and then that node gets an empty communication block.
     */
    private static String nodes(String local, String remote)
    {
        return "nodes { \"A.test\".communication { " + local + " }, \"B.test\".communication { " + remote + " } }";
    }

    private static void deploy(String name, String nodeDeploy) throws Exception
    {
        node.deploy(Deployments.file(name, "1", nodeDeploy).toFile());
    }

    @Test
    void startSetsUpDistributionPublishesProxiesAndTracksTheRemoteNode() throws Exception
    {
        int port = freePort();
        // A.test listens on the free port and proxies every node matching "B.*". B.test supplies
        // both an administration address and port and a data listener address and port, which are
        // all four values the proxy audits require.
        deploy("proxies", nodes("distributionListenerInterfaces = [{ address = 127.0.0.1, dataTransportPort = " + port + " }], "
            + "proxyDiscovery.remoteNodes = [\"B.*\"]",
            "administration { address = 127.0.0.1, transportPort = 17100 }, "
            + "distributionListenerInterfaces = [{ address = 127.0.0.1, dataTransportPort = 17201 }]"));
        assertFalse(DistributionAPI.isDistributionRunning());

        node.startNode();
        assertTrue(DistributionAPI.isDistributionRunning());
        assertEquals("IPv4/TCP:127.0.0.1:" + port, DistributionAPI.getListenerAddressList());
        // No numberSearchPorts or keepAliveSendIntervalSeconds is configured, so these assertions
        // pin their default values of 20 and 1. nodeActiveTimeoutSeconds comes from the host
        // settings.
        assertEquals(20, DistributionAPI.getSetting("numberSearchPorts"));
        assertEquals(30, DistributionAPI.getSetting("nodeActiveTimeoutSeconds"));
        assertEquals(1, DistributionAPI.getSetting("keepAliveSendIntervalSeconds"));
        assertTrue(ActiveNode.exists("B.test"));
        // The proxy for B.test is published under two names. "B.test" carries its administration
        // address and port. "distribution.B.test" carries its listener address together with a
        // location code from PartitionManager.hashLocationAsString.
        assertEquals(new Publish.Service("node", "127.0.0.1:17100", Map.of("proxy", "true")), Publish.getService("B.test"));
        assertEquals(new Publish.Service("distribution", "IPv4/TCP:127.0.0.1:17201",
            Map.of("proxy", "true", "location code", PartitionManager.hashLocationAsString("B.test"))), Publish.getService("distribution.B.test"));

        // Stopping must undo everything startNode did: distribution stops, both published proxy
        // services are withdrawn and B.test's ActiveNode record is removed.
        node.stopNode();
        assertFalse(DistributionAPI.isDistributionRunning());
        assertNull(Publish.getService("B.test"));
        assertNull(Publish.getService("distribution.B.test"));
        assertFalse(ActiveNode.exists("B.test"));
    }

    @Test
    void listenerAddressesFollowTheInterfaces() throws Exception
    {
        int[] ports = {freePort(), freePort(), freePort()};
        // Three interfaces check how each is written in the address list. secure = true turns TCP
        // into SSL, "::1" is taken as IPv6, and an "IPoSDP:" prefix replaces the IPv4 family. The
        // list keeps the configured order.
        deploy("interfaces", nodes("distributionListenerInterfaces = [{ address = 127.0.0.1, dataTransportPort = " + ports[0] + ", secure = true }, "
            + "{ address = \"::1\", dataTransportPort = " + ports[1] + " }, { address = \"IPoSDP:127.0.0.1\", dataTransportPort = " + ports[2] + " }]", ""));
        node.startNode();
        assertEquals("IPv4/SSL:127.0.0.1:" + ports[0] + ",IPv6/TCP:::1:" + ports[1] + ",IPoSDP/TCP:127.0.0.1:" + ports[2],
            DistributionAPI.getListenerAddressList());

        // port 0 takes a free port, then reuses the port of the single listener
        deploy("anonymous", nodes("", ""));
        String anonymous = DistributionAPI.getListenerAddressList();
        // With no interface configured, the address part is empty and the port must be a non-zero
        // number. The regular expression therefore expects "IPv4/TCP::" followed by digits that do
        // not start with 0.
        assertTrue(anonymous.matches("IPv4/TCP::[1-9][0-9]*"), anonymous);
        assertTrue(DistributionAPI.isDistributionRunning());
        // A second deployment without interfaces must come back with the identical address string.
        // A different port here would mean the single anonymous listener was not reused.
        deploy("reused", nodes("", ""));
        assertEquals(anonymous, DistributionAPI.getListenerAddressList());
    }

    @Test
    void aFailedRestartPutsTheOldListenersBack() throws Exception
    {
        deploy("running", nodes("", ""));
        node.startNode();
        String running = DistributionAPI.getListenerAddressList();

        // Holds two neighbouring ports open, for example 40000 and 40001. With numberSearchPorts =
        // 2 the new listener can only try those two ports, so starting it must fail.
        try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1))
        {
            ConfigurationException e = assertThrows(ConfigurationException.class, () -> deploy("busy",
                nodes("numberSearchPorts = 2, distributionListenerInterfaces = [{ dataTransportPort = " + first.getLocalPort() + " }]", "")));
            // The second argument is formatted as an empty string, so only the part of the message
            // up to the runtime detail is compared.
            assertTrue(e.getMessage().startsWith(MessageFormat.format(NodeDeployMessageBundle.ERROR_DISTRIBUTION_START, "")), e.getMessage());
        }
        // After the failed deploy, the address list and the running state must match what they
        // were before the attempt.
        assertEquals(running, DistributionAPI.getListenerAddressList());
        assertTrue(DistributionAPI.isDistributionRunning());
    }

    @Test
    void aConfiguredNodeThatNeverComesOnlyWarns() throws Exception
    {
        // C.test is configured but is never reported active and is not listed in the host
        // settings, so startNode has to wait for it.
        deploy("waiting", "nodes { \"A.test\" {}, \"C.test\" {} }");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures standard output so the timeout warning printed during startNode can be searched
        // afterwards. The original stream is put back in the finally block, even if startNode
        // throws.
        System.setOut(new PrintStream(log, true));
        try
        {
            node.startNode();
        }
        finally
        {
            System.setOut(out);
        }
        // The warning must be present, and distribution must still be running, so a node that
        // never appears does not fail the start.
        assertTrue(log.toString().contains(MessageFormat.format(NodeDeployMessageBundle.WARNING_NODE_TIMEOUT, "C.test", "")), log.toString());
        assertTrue(DistributionAPI.isDistributionRunning());
    }

    @Test
    void loadAuditsSearchPortsK8sListenersAndProxies() throws Exception
    {
        String admin = "administration { address = 127.0.0.1, transportPort = 17100 }";
        String proxy = "proxyDiscovery.remoteNodes = [\"B.*\"], distributionListenerInterfaces = [{ address = 127.0.0.1, dataTransportPort = 17000 }]";
        // Each row is a NodeDeploy body and the exact message its load must fail with. In the
        // overlap row, A.test's data port 17000 with the default 20 search ports covers 17000 to
        // 17019. B.test at 17010 covers 17010 to 17029, so the two ranges share the ports from
        // 17010 to 17019 on 127.0.0.1.
        String[][] cases = {
            {nodes("numberSearchPorts = 1, distributionListenerInterfaces = [{ dataTransportPort = 17000 }]", ""),
                MessageFormat.format(NodeDeployMessageBundle.ERROR_INSUFFICIENT_SEARCH_PORTS, 1, 2)},
            {nodes("proxyDiscovery.remoteNodes = [\"C.*\"]", ""), MessageFormat.format(NodeDeployMessageBundle.ERROR_PROXY_NODE, "C.*")},
            {nodes(proxy, "administration.address = 127.0.0.1"), MessageFormat.format(NodeDeployMessageBundle.ERROR_PROXY_SKIPPED_ADMIN_PORT, "B.test")},
            {nodes(proxy, "administration.transportPort = 17100"), MessageFormat.format(NodeDeployMessageBundle.ERROR_PROXY_SKIPPED_ADMIN_ADDRESS, "B.test")},
            {nodes(proxy, admin + ", distributionListenerInterfaces = [{ dataTransportPort = 17201 }]"),
                MessageFormat.format(NodeDeployMessageBundle.ERROR_PROXY_SKIPPED_DATA_ADDRESS, "B.test")},
            {nodes(proxy, admin + ", distributionListenerInterfaces = [{ address = 127.0.0.1 }]"),
                MessageFormat.format(NodeDeployMessageBundle.ERROR_PROXY_SKIPPED_DATA_PORT, "B.test")},
            {nodes(proxy, admin + ", distributionListenerInterfaces = [{ address = 127.0.0.1, dataTransportPort = 17010 }]"),
                MessageFormat.format(NodeDeployMessageBundle.ERROR_PROXY_ADDRESS_OVERLAP, "127.0.0.1",
                    "[node = A.test, ports [17000,17019]]", "[node = B.test, ports [17010,17029]]")},
        };
        for (String[] audit : cases)
        {
            // Deployments.load runs the audits without deploying, so no row changes the node's
            // state.
            assertEquals(audit[1], assertThrows(ConfigurationException.class, () -> Deployments.load("audit", "1", audit[0])).getMessage());
        }
        // "B[" is not a valid regular expression, so the proxy pattern fails to compile. Only the
        // prefix of the message is checked, because the rest carries the runtime detail.
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> Deployments.load("audit", "1", nodes("proxyDiscovery.remoteNodes = [\"B[\"]", "")));
        assertTrue(e.getMessage().startsWith(MessageFormat.format(NodeDeployMessageBundle.ERROR_REGEXP, "B[", "")), e.getMessage());

        // whiteBoxSetK8sAudit turns on the audit that rejects any distribution listener interface.
        // It is turned off again afterwards so later loads in this class are not rejected by it.
        ConfigurationNotifier.get().whiteBoxSetK8sAudit(true);
        e = assertThrows(ConfigurationException.class, () -> Deployments.load("audit", "1", nodes("distributionListenerInterfaces = [{ address = 127.0.0.1 }]", "")));
        assertEquals(NodeDeployMessageBundle.ERROR_DIST_LISTENER_NOT_SUPPORTED, e.getMessage());
        ConfigurationNotifier.get().whiteBoxSetK8sAudit(false);
    }
}
