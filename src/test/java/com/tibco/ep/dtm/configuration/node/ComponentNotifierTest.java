/*
 * Checks that starting the node's engines creates one ConfigurationNotifier, one
 * ActiveNodeNotifier, one NodeStatusNotifier and an ActiveNode record for the local node, and that
 * stopping the engines removes them. Each test compares the managed-object extents before and
 * after StandInNode.stopEngines. Remote node tracking must survive when the host settings list
 * engines besides the two system ones. Activating and deactivating a deployment with only an
 * application engine started must leave no NodeStatusNotifier behind.
 */
package com.tibco.ep.dtm.configuration.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.highavailability.NodeNotifier;
import com.kabira.platform.switchadmin.StandInNode;
import com.kabira.platform.switchconfig.ConfigurationService;
import com.kabira.platform.switchconfig.Version;

import java.util.List;

import org.junit.jupiter.api.Test;

class ComponentNotifierTest
{
    @Test
    void enginesStartAndStopTheNotifiersAndDropRemoteNodes() throws Exception
    {
        StandInNode node = Deployments.start("");
        assertEquals(1, ManagedObject.extent(ConfigurationNotifier.class).size());
        assertEquals(1, ManagedObject.extent(ActiveNodeNotifier.class).size());
        assertEquals(1, ManagedObject.extent(NodeStatusNotifier.class).size());
        assertTrue(ActiveNode.exists(Deployments.LOCAL));

        // Reporting B.test as up adds a second ActiveNode. Stopping the engines must drop that
        // record but keep the local A.test one, which the extent check below verifies.
        NodeNotifier.report("B.test", true);
        assertTrue(ActiveNode.exists("B.test"));

        node.stopEngines();
        assertTrue(ManagedObject.extent(ConfigurationNotifier.class).isEmpty());
        assertTrue(ManagedObject.extent(ActiveNodeNotifier.class).isEmpty());
        assertTrue(ManagedObject.extent(NodeStatusNotifier.class).isEmpty());
        List<ActiveNode> left = ManagedObject.extent(ActiveNode.class);
        assertEquals(1, left.size());
        assertEquals(Deployments.LOCAL, left.get(0).name);
    }

    @Test
    void anotherApplicationEngineKeepsRemoteNodeTracking() throws Exception
    {
        // The engine list adds two application engines to the two system ones. The tracking
        // notifier and B.test's record are therefore expected to outlive stopEngines.
        StandInNode node = Deployments.start("engines = [\"System::administration\", \"System::swcoordadmin\", \"one\", \"two\"]");
        NodeNotifier.report("B.test", true);
        node.stopEngines();
        assertEquals(1, ManagedObject.extent(ActiveNodeNotifier.class).size());
        assertTrue(ActiveNode.exists("B.test"));
    }

    @Test
    void anApplicationEngineAloneMakesNoNodeStatusNotifier() throws Exception
    {
        new StandInNode(Deployments.LOCAL);
        // Only the components for "default-engine" are started here, instead of calling
        // Deployments.start and startEngines.
        Notifier.startComponents("default-engine");
        Version version = Deployments.load("alone", "1", "nodes { \"A.test\" {} }");
        ConfigurationService.activate(version);
        ConfigurationService.deactivate(version);
        assertTrue(ManagedObject.extent(NodeStatusNotifier.class).isEmpty());
    }
}
