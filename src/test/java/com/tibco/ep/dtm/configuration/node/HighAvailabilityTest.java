/*
 * Deploys node configurations with availability zones, partition bindings and router bindings to
 * one shared node. It checks the zone members, static and dynamic distribution policies and router
 * objects that result from startNode, and the quorum state after stopNode. The host settings name
 * the policies and routers that deployments may refer to. Audit cases compare the exact
 * ConfigurationException messages from loads that are never deployed. After each test the node is
 * stopped and its deployment removed.
 */
package com.tibco.ep.dtm.configuration.node;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.kabira.platform.switchadmin.StandInNode;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.RegionType;
import com.tibco.ep.dtm.ha.StaticDataDistributionPolicy;
import com.tibco.ep.dtm.ha.routing.Router;

import java.text.MessageFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 8 with job 9's active nodes: availability zones, static and dynamic partitioning and
 * routers set up as the node starts and torn down as it stops, and the audits they rest on.
 */
class HighAvailabilityTest
{
    /**
     * Shared by all tests and started once with the host settings below. Deployments made by one
     * test are removed by stop before the next test runs.
     */
    private static StandInNode node;

    /**
     * A router of the user's own.
     */
    static class CountingRouter extends Router
    {
        /**
         * Counts configure calls across the whole class, because the field is static. The router
         * test expects exactly one.
         */
        static int configured;
        /**
         * Keeps the name given to the constructor, so a test can check that the router was built
         * with its binding's name.
         */
        final String name;

        CountingRouter(String name)
        {
            super(name);
            this.name = name;
        }

        @Override
        public void configure()
        {
            // Counted before delegating, so the count rises even if the superclass configure
            // throws.
            configured++;
            super.configure();
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        // Maps the policy names static, dynamic and unused to their kinds. The router name
        // "counting" is bound to CountingRouter's class and "lost" to a class that cannot be
        // loaded, which the audit test relies on.
        node = Deployments.start("activeNodes = [\"B.test\"], dataDistributionPolicies { static = STATIC, dynamic = DYNAMIC, unused = STATIC }, "
            + "routers { counting = \"" + CountingRouter.class.getName() + "\", lost = \"no.such.Router\" }");
    }

    @AfterEach
    void stop() throws Exception
    {
        node.stopNode();
        node.removeNode();
    }

    private static String zone(String name, String policy, String partitions)
    {
        // Every zone built here asks for 51 percent of votes. partitions goes inside
        // staticPartitionPolicy and may also carry other keys, such as loadOnNodesPattern.
        return name + " { dataDistributionPolicy = " + policy + ", percentageOfVotes = 51, staticPartitionPolicy { " + partitions + " } }";
    }

    private static String nodes(String local, String remote, String zones)
    {
        // local and remote become the bodies of A.test and B.test, and zones fills
        // availabilityZones. An empty string leaves the section empty.
        return "nodes { \"A.test\" { " + local + " }, \"B.test\" { " + remote + " } }, availabilityZones { " + zones + " }";
    }

    private static String member(String zone, String bindings)
    {
        // Builds the path key that binds a node to one zone with the given bindings.
        return "availabilityZoneMemberships." + zone + " { " + bindings + " }";
    }

    private static void deploy(String name, String version, String nodeDeploy) throws Exception
    {
        node.deploy(Deployments.file(name, version, nodeDeploy).toFile());
    }

    @Test
    void startSetsUpZonesAndPartitionsInRankOrderAndStopDeactivatesTheQuorum() throws Exception
    {
        // Ranks are given in reverse of declaration order: "first" has rank 2 and "second" has
        // rank 1. A.test holds 2 votes, while B.test gives no vote count.
        deploy("static", "1", nodes(
            member("zone", "votes = 2, staticPartitionBindings { second { type = ACTIVE }, first { type = REPLICA, replication = ASYNCHRONOUS } }"),
            member("zone", "staticPartitionBindings { second { type = REPLICA }, first { type = ACTIVE } }"),
            zone("zone", "static", "staticPartitions { first { rank = 2 }, second { rank = 1 } }")));
        node.startNode();

        AvailabilityZone zone = AvailabilityZone.getOrCreate("zone");
        // B.test's 1 vote is not configured, so it shows the default vote count for a member.
        assertEquals(Map.of("A.test", 2L, "B.test", 1L), zone.getMembers());
        StaticDataDistributionPolicy policy = StaticDataDistributionPolicy.getOrCreate("static");
        // Partitions come back sorted by rank, lowest first, so "second" (rank 1) precedes "first"
        // (rank 2).
        assertArrayEquals(new String[] {"second", "first"}, policy.getPartitions());
        assertEquals("A.test", policy.getPartition("second").getActiveNode());
        // B.test's replica binding for "second" gives no replication mode, so SYNCHRONOUS is the
        // default. A.test's replica of "first" sets ASYNCHRONOUS explicitly.
        assertEquals("[B.test SYNCHRONOUS]", policy.getPartition("second").getReplicaNodes().toString());
        assertEquals("B.test", policy.getPartition("first").getActiveNode());
        assertEquals("[A.test ASYNCHRONOUS]", policy.getPartition("first").getReplicaNodes().toString());

        node.stopNode();
        // Stopping the node must leave the zone's quorum inactive.
        assertFalse(zone.isQuorumActive());
    }

    @Test
    void loadAuditsZonesPartitionsAndRouters() throws Exception
    {
        String zone = zone("zone", "static", "staticPartitions { P1 {}, P2 {} }");
        String active = "staticPartitionBindings.P1.type = ACTIVE";
        // Each row pairs a NodeDeploy body with the message its load must fail with. The rows
        // cover: a membership in an undefined zone, a binding to P3 that the zone does not define,
        // A.test and B.test both ACTIVE for P1 (reported against B.test), A.test ACTIVE for P1 in
        // one zone and REPLICA for it in another, an unknown router name, a router class that
        // cannot be loaded, and a dynamic zone whose primary pattern "X.*" matches no node.
        String[][] cases = {
            {nodes(member("nowhere", active), "", zone), MessageFormat.format(NodeDeployMessageBundle.ERROR_ZONE_NOT_DEFINED, "nowhere")},
            {nodes(member("zone", "staticPartitionBindings.P3.type = ACTIVE"), "", zone),
                MessageFormat.format(NodeDeployMessageBundle.ERROR_STATIC_PARTITION_NO_ZONE, "P3", "zone")},
            {nodes(member("zone", active), member("zone", active), zone), MessageFormat.format(NodeDeployMessageBundle.ERROR_MULTIPLE_ACTIVE, "B.test", "P1")},
            {nodes(member("zone", active) + ", " + member("other", "staticPartitionBindings.P1.type = REPLICA"), "",
                zone + ", " + zone("other", "static", "staticPartitions { P1 {} }")),
                MessageFormat.format(NodeDeployMessageBundle.ERROR_ACTIVE_AND_REPLICA, "A.test", "P1")},
            {nodes("routerBindings = [{ routerName = unknown }]", "", ""), MessageFormat.format(NodeDeployMessageBundle.ERROR_ROUTER_NOT_FOUND, "unknown")},
            {nodes("routerBindings = [{ routerName = lost }]", "", ""),
                MessageFormat.format(NodeDeployMessageBundle.ERROR_ROUTER_CLASS_NOT_FOUND, "no.such.Router", "lost")},
            {nodes("", "", "dynamic { dataDistributionPolicy = dynamic, dynamicPartitionPolicy { primaryMemberPattern = \"X.*\", backupMemberPattern = \"A.*\" } }"),
                MessageFormat.format(NodeDeployMessageBundle.ERROR_NO_ACTIVE, "dynamic")},
        };
        for (String[] audit : cases)
        {
            assertEquals(audit[1], assertThrows(ConfigurationException.class, () -> Deployments.load("audit", "1", audit[0])).getMessage());
        }
    }

    @Test
    void loadOnNodesPatternClaimsAnUnclaimedPartition() throws Exception
    {
        // C.test, not the local node, binds P1 as ACTIVE, and loadOnNodesPattern "A.*" matches the
        // local node.
        deploy("claim", "1", "nodes { \"A.test\" {}, \"C.test\" { " + member("zone", "staticPartitionBindings.P1.type = ACTIVE") + " } }, "
            + "availabilityZones { " + zone("zone", "static", "loadOnNodesPattern = \"A.*\", staticPartitions { P1 {} }") + " }");
        node.startNode();
        // The partition is set up on the local node with C.test as its active node.
        assertEquals("C.test", StaticDataDistributionPolicy.getOrCreate("static").getPartition("P1").getActiveNode());
    }

    @Test
    void aNewVersionRemovesThePartitionsItNoLongerHas() throws Exception
    {
        deploy("shrink", "1", nodes(member("zone", "staticPartitionBindings { P1.type = ACTIVE, P2.type = ACTIVE }"), "",
            zone("zone", "static", "staticPartitions { P1 {}, P2 {} }")));
        node.startNode();
        // Deploying version 2 of the same configuration replaces version 1 on the running node.
        // Version 2 no longer defines P2, so the policy must drop it.
        deploy("shrink", "2", nodes(member("zone", "staticPartitionBindings.P1.type = ACTIVE"), "", zone("zone", "static", "staticPartitions { P1 {} }")));
        assertArrayEquals(new String[] {"P1"}, StaticDataDistributionPolicy.getOrCreate("static").getPartitions());
    }

    @Test
    void nodesWithoutMembershipsAndZonesWithoutPartitionsAreSkipped() throws Exception
    {
        String zone = zone("zone", "static", "staticPartitions { P1 {} }");
        String active = member("zone", "staticPartitionBindings.P1.type = ACTIVE");
        deploy("unzoned", "1", nodes("availabilityZoneMemberships = null", active, zone));
        // Clears the first deployment before the second one is deployed under a different name.
        node.removeNode();
        // A.test also belongs to "empty", a zone using the "unused" policy with no partitions.
        // B.test has no memberships. Both must be skipped without failing the start.
        deploy("partial", "1", nodes(active + ", " + member("empty", ""), "availabilityZoneMemberships = null", zone + ", " + zone("empty", "unused", "")));
        node.startNode();
        assertEquals("A.test", StaticDataDistributionPolicy.getOrCreate("static").getPartition("P1").getActiveNode());
    }

    @Test
    void dynamicPolicyGetsNodeTypesAndPatterns() throws Exception
    {
        // A.test is bound as PRIMARY and B.test as BACKUP. The patterns "A.*" and "B.*" are
        // expected back unchanged per region type.
        deploy("dynamic", "1", nodes(member("zone", "dynamicPartitionBinding.type = PRIMARY"), member("zone", "dynamicPartitionBinding.type = BACKUP"),
            "zone { dataDistributionPolicy = dynamic, dynamicPartitionPolicy { primaryMemberPattern = \"A.*\", backupMemberPattern = \"B.*\" } }"));
        node.startNode();
        DynamicDataDistributionPolicy policy = (DynamicDataDistributionPolicy)DataDistributionPolicy.get("dynamic");
        assertEquals(RegionType.PRIMARY, policy.getNodeType("A.test"));
        assertEquals(RegionType.BACKUP, policy.getNodeType("B.test"));
        assertEquals("A.*", policy.getNodePattern(RegionType.PRIMARY));
        assertEquals("B.*", policy.getNodePattern(RegionType.BACKUP));
    }

    @Test
    void aRouterWithoutZoneIsConstructedWithItsNameAndConfiguredOnce() throws Exception
    {
        deploy("router", "1", nodes("routerBindings = [{ routerName = counting }]", "", ""));
        node.startNode();
        // Deploying version 2 while the node runs must reuse the router from version 1 instead of
        // configuring it again. That is why the count below stays at 1.
        deploy("router", "2", nodes("routerBindings = [{ routerName = counting }]", "", ""));
        assertEquals("counting", ((CountingRouter)Router.getRouter("counting")).name);
        assertEquals(1, CountingRouter.configured);
    }
}
