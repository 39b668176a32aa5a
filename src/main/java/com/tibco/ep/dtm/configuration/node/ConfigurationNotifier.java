/*
 * Audits and applies the local node's deployment configuration whenever a version holding a
 * NodeDeploy goes through the lifecycle callbacks: loaded, auditActivate, activated, auditReplace,
 * replaced, deactivated and removed. The local node is always the entry in NodeDeploy.nodes whose
 * name equals the com.kabira.platform.node.name system property. On load, the node's distribution
 * listeners, proxy discovery, availability zones and secure profile are audited first. Node types
 * are then bound and memory throttle, event bus and flusher configs are appended to the additions
 * list. Activation and replacement drive the web server delegate and the secure-profile
 * references, and postStartDistributionSetup and preStopDistributionTeardown build and tear down
 * distribution, proxy discovery and high-availability state. One persistent instance is kept under
 * the fixed key "Notifier" through the unique ByName key.
 */
package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.OutParameter;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.ReplicaNode;
import com.kabira.platform.switchadmin.Node.EventBus;
import com.kabira.platform.switchadmin.Node.Flusher;
import com.kabira.platform.switchadmin.Node.MemoryThrottle;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationListener;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Notifier;
import com.tibco.ep.dtm.configuration.runtime.Execution;
import com.tibco.ep.dtm.configuration.runtime.NodeType;
import com.tibco.ep.dtm.configuration.runtime.Router;
import com.tibco.ep.dtm.configuration.security.AuthenticationRealmRegistry;
import com.tibco.ep.dtm.configuration.security.SecureCommunicationProfileRegistry;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.RegionType;
import com.tibco.ep.dtm.ha.StaticDataDistributionPolicy;
import com.tibco.ep.dtm.tunable.DistributionAPI;
import com.tibco.ep.dtm.tunable.EngineAPI;
import com.tibco.ep.dtm.tunable.SecurityConfiguration;
import com.tibco.ep.dtm.tunable.TransactionAPI;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration notifier for node deployment configurations.
 *
 */
@Key(name="ByName", fields = "name", unique = true)
final class ConfigurationNotifier extends Notifier
{
    /**
     * Our list of ip address port combinations.  It is used to audit that addresses and ports don't overlap.
     */
    static class OverlapAudit
    {
        /**
         * Maps each listener address string to the port ranges claimed on it. Ranges from
         * different nodes, and from several interfaces of one node, share one list when their
         * address strings are equal. Addresses are compared as exact strings, so two spellings of
         * the same host are kept apart.
         */
        HashMap<String, ArrayList<Range>> addressMap = new HashMap<String, ArrayList<Range>>();

        /**
         * Adds one Range per distribution listener interface of the node, so node and
         * node.communication must not be null. The range starts at dataTransportPort and spans
         * numberSearchPorts ports. For example, port 5000 with 4 search ports gives [5000,5003],
         * while zero search ports gives the single port [5000,5000].
         */
        void addNode(String nodeName, Node node)
        {
            for (DistributionListenerInterface listenerInterface : node.communication.distributionListenerInterfaces)
            {
                ArrayList<Range> rangeList = addressMap.get(listenerInterface.address);
                // The first sighting of an address gets a new list. The put at the end of the loop
                // stores it, and for an address already present it stores the same list again.
                if (rangeList == null)
                {
                    rangeList = new ArrayList<Range>();
                }
                // Zero and negative search-port counts both take the single-port branch, so the
                // end port is never below the start port and the Range constructor's assertion
                // holds.
                if (node.communication.numberSearchPorts > 0)
                {
                    rangeList.add(new Range(nodeName, listenerInterface.dataTransportPort, listenerInterface.dataTransportPort + node.communication.numberSearchPorts - 1));
                }
                else
                {
                    rangeList.add(new Range(nodeName, listenerInterface.dataTransportPort, listenerInterface.dataTransportPort));
                }
                addressMap.put(listenerInterface.address, rangeList);
            }
        }

        /**
         * For every address, compares every ordered pair of distinct ranges and throws on the
         * first overlap found. The message names the address and both ranges through
         * Range.toString. The work grows with the square of the number of ranges per address.
         */
        void auditRanges() throws ConfigurationException
        {
            for (String address : addressMap.keySet())
            {
                ArrayList<Range> rangeList = addressMap.get(address);
                for (int i = 0; i < rangeList.size(); i++)
                {
                    Range range1 = rangeList.get(i);
                    // j runs over the whole list, not just j > i, because Range.overlaps only
                    // tests whether the other range's endpoints fall inside this one. Checking
                    // both orders catches a range that fully encloses another. For example, with
                    // [5000,5010] and [5002,5003], testing from the small range finds neither 5000
                    // nor 5010 inside it, but testing from the large range finds 5002 inside.
                    for (int j = 0; j < rangeList.size(); j++)
                    {
                        // A range always overlaps itself, so equal indices are skipped. Two
                        // entries with identical ports at different indices are still compared and
                        // reported.
                        if (i != j)
                        {
                            Range range2 = rangeList.get(j);
                            if (range1.overlaps(range2))
                            {
                                throw new ConfigurationException(MessageFormat.format(NodeDeployMessageBundle.ERROR_PROXY_ADDRESS_OVERLAP, address, range1.toString(), range2.toString()));
                            }
                        }
                    }
                }
            }
        }
    }

    private final static Logger logger = LoggerFactory.getLogger(ConfigurationNotifier.class);
    /**
     * Name of the node type looked up in each Execution's nodeTypes. Nodes that do not declare
     * their own node type get it in loaded.
     */
    private final static String DEFAULT_NODE_TYPE = "default";

    /**
     * Key field of the unique ByName key. getOrCreate, get and delete all query with the same
     * constant below, so at most one notifier object exists.
     */
    public final String name;
    private final static String key ="Notifier";
    /**
     * When true, auditDistribution applies the K8s listener restriction even if the discovery type
     * property is not K8s. Only whiteBoxSetK8sAudit changes it.
     */
    private boolean whiteBoxK8sAudit = false;

    public ConfigurationNotifier(@KeyField(fieldName = "name") String name)
    {
        // The base Notifier receives this class's package name and the
        // DoNotNotifyForCurrentActiveVersions catch-up mode.
        super(ConfigurationNotifier.class.getPackage().getName(), ConfigurationListener.ActivatedCatchup.DoNotNotifyForCurrentActiveVersions);
        this.name = name;
    }

    /**
     * Returns the single notifier keyed "Notifier" and creates it when none exists. The key query
     * is built exactly as in get and delete.
     */
    static ConfigurationNotifier getOrCreate()
    {
        KeyManager<ConfigurationNotifier> keyManager = new KeyManager<ConfigurationNotifier>();
        KeyQuery<ConfigurationNotifier> keyQuery =
                keyManager.createKeyQuery(ConfigurationNotifier.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);

        return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK,null);
    }

    /**
     * For white box testing, forces the K8s audit of the distribution listeners.
     * @param value true to do the K8s audit regardless of the configured discovery type
     */
    void whiteBoxSetK8sAudit(boolean value)
    {
        whiteBoxK8sAudit = value;
    }

    /**
     * Returns the existing notifier without creating one. When none exists the result can be null,
     * as delete's null check shows, so callers must handle that case.
     */
    static ConfigurationNotifier get()
    {
        KeyManager<ConfigurationNotifier> keyManager = new KeyManager<ConfigurationNotifier>();
        KeyQuery<ConfigurationNotifier> keyQuery =
                keyManager.createKeyQuery(ConfigurationNotifier.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);

        return keyQuery.getSingleResult(LockMode.NOLOCK);
    }

    /**
     * Takes a write lock on the notifier before deleting it within the current transaction. When
     * no notifier exists it does nothing.
     */
    static void delete()
    {
        KeyManager<ConfigurationNotifier> keyManager = new KeyManager<ConfigurationNotifier>();
        KeyQuery<ConfigurationNotifier> keyQuery =
                keyManager.createKeyQuery(ConfigurationNotifier.class, "ByName");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("name", key);
        keyQuery.defineQuery(keyFieldValueList);
        ConfigurationNotifier notifier = keyQuery.getSingleResult(LockMode.WRITELOCK);
        if (notifier != null)
        {
            ManagedObject.delete(notifier);
        }
    }

    /**
     * Handles every NodeDeploy in the loaded version and throws when the local node is not listed
     * in it. Audits of distribution, availability zones and the secure profile come first, so a
     * failing audit returns before any runtime config is appended to additions. Node types are
     * then bound, the three runtime configs are appended, and the distribution activator is
     * created and activated if distribution is already running.
     */
    public void loaded(final Version version, List<Config> additions) throws ConfigurationException {
        logger.debug("Deployment configuration " + version.getName() + " " + version.versionId + " loaded");

        // find my node

        for (Config config: version.getConfigs())
        {
            if (config instanceof NodeDeploy)
            {
                final NodeDeploy deploy = (NodeDeploy)config;
                Node node = deploy.nodes.get(System.getProperty("com.kabira.platform.node.name"));
                if (node == null)
                {
                    throw new ConfigurationException(MessageFormat.format(NodeDeployMessageBundle.ERROR_NODE_NOT_FOUND, System.getProperty("com.kabira.platform.node.name")));
                }
                // The whole node map is passed because proxy discovery patterns are matched
                // against all configured node names, and the overlap audit compares the local
                // node's ports with those of the matched nodes.
                auditDistribution(node.communication, deploy.nodes);

                // audit HA

                auditHA(node.availabilityZoneMemberships, deploy.availabilityZones, deploy.nodes);

                // audit security

                auditLoadSecureProfile(version, node.communication);

                // node types. find default node type

                NodeType defaultNodeType = null;
                // Takes the "default" node type of the first Execution in the extent that defines
                // one. If several Executions define it, extent iteration order decides which one
                // is used.
                for (Execution execution: ManagedObject.extent(Execution.class))
                {
                    if (execution.nodeTypes != null)
                    {
                        if (execution.nodeTypes.get(DEFAULT_NODE_TYPE) != null)
                        {
                            defaultNodeType = execution.nodeTypes.get(DEFAULT_NODE_TYPE);
                            break;
                        }
                    }
                }

                boolean created = false;
                // Without a configured default, a new NodeType with its field defaults stands in,
                // and created marks it for deletion at the end of this iteration.
                if (defaultNodeType == null)
                {
                    // if the default node type is not defined, then create one temporarily
                    defaultNodeType = new NodeType();
                    created = true;
                }


                // iterate over nodes and bind node types

                for (Map.Entry<String,Object>nodeEntry: deploy.nodes.entrySet())
                {
                    Node thisNode = (Node)nodeEntry.getValue();
                    if (thisNode.nodeType == null)
                    {
                        thisNode.nodeType = defaultNodeType;
                    }
                }

                assert node.nodeType != null : node;
                assert node.communication != null : node;

                // create runtime data

                createMemoryThrottle(version.versionId, version.groupId, additions, node.nodeType);
                createEventBus(version.versionId, version.groupId, additions, node.nodeType);
                createFlusher(version.versionId, version.groupId, additions, node.nodeType);

                // create the distribution activator and activate it if distribution is running

                NodeDeployDistributionActivator distributionActivator =
                        NodeDeployDistributionActivator.getOrCreate(deploy, version);
                try
                {
                    if (DistributionAPI.isDistributionRunning())
                    {
                        distributionActivator.activate(this);
                    }
                }
                catch (ConfigurationException e)
                {
                    // something went wrong with our activation. delete the unwanted runtime data
                    ManagedObject.delete(distributionActivator);
                    throw e;
                }

                // delete the temporary default node type we created

                if (created)
                {
                    ManagedObject.delete(defaultNodeType);
                }
            }
        }
    }

    /**
     * Audits the web server settings and the secure profile of the local node in each NodeDeploy.
     * If the local node is not listed, node is null, and both audits do nothing for null.
     */
    public void auditActivate(final Version version) throws ConfigurationException
    {
        // find my node

        for (Config config: version.getConfigs())
        {
            if (config instanceof NodeDeploy)
            {
                NodeDeploy deploy = (NodeDeploy)config;
                Node node = deploy.nodes.get(System.getProperty("com.kabira.platform.node.name"));

                auditWebServerConfiguration(node);
                auditSecureProfile(version, node);
            }
        }
    }

    /**
     * The web server is configured only when the local node has a communication section with an
     * administration section. Security is updated for every NodeDeploy with a null deactivating
     * side, so no old reference is removed and the old profile name is empty.
     */
    public void activated(final Version version)
    {
        logger.debug("Deployment configuration " + version.getName() + " " + version.versionId + " activated");

        for (Config config: version.getConfigs())
        {
            if (config instanceof NodeDeploy)
            {
                // Node specific activation

                Node node = ((NodeDeploy)config).nodes.get(System.getProperty("com.kabira.platform.node.name"));
                if (node != null)
                {
                    if (node.communication != null)
                    {
                        if (node.communication.administration != null)
                        {
                            updateWebServer(node);
                        }
                    }
                }

                updateSecurity(null, null, version, (NodeDeploy)config);
            }
        }
    }

    /**
     * Undoes what activated set up. If the local node has an administration section,
     * deactivateWebServer(true) calls the delegate's no-argument update. Then the distribution
     * activator is deactivated and deleted, and updateSecurity runs with a null activating side so
     * only the old profile reference is removed.
     */
    public void deactivated(final Version version)
    {
        for (Config config: version.getConfigs())
        {
            if (config instanceof NodeDeploy)
            {
                NodeDeploy deploy = (NodeDeploy)config;
                // delete the web admin if it was enabled
                Node node = deploy.nodes.get(System.getProperty("com.kabira.platform.node.name"));

                if (node.communication != null)
                {
                    if (node.communication.administration != null)
                    {
                        deactivateWebServer(true);
                    }
                }

                // deactivate and delete the runtime distribution activator for this deployment
                NodeDeployDistributionActivator distributionActivator =
                        NodeDeployDistributionActivator.get(deploy);
                if (distributionActivator != null)
                {
                    // The activator is deactivated before it is deleted, unlike replaced and
                    // removed, which delete it without deactivating.
                    distributionActivator.deactivate(this);
                    ManagedObject.delete(distributionActivator);
                }
                updateSecurity(version, deploy, null, null);
            }
        }
    }

    /**
     * Works from the ProxyNodes record that createDistribution saved for this version. For each
     * recorded node it removes both published services: the node service under the node name and
     * the distribution service under "distribution." followed by the name. Discovery failures are
     * ignored, and the record is then deleted.
     */
    private void deactivateProxyDiscovery(Version version)
    {
        // remove the proxy node and distribution services recorded in this version and delete the record

        ProxyNodes proxyNodes = ProxyNodes.get(version);
        if (proxyNodes != null)
        {
            for (String remoteNode : proxyNodes.proxyNodes)
            {
                try
                {
                    logger.debug("Removing proxy node " + remoteNode);
                    new Publish().remove(remoteNode);
                    new Publish().remove("distribution." + remoteNode);
                }
                catch (DiscoveryException e)
                {
                    // ignore, this is best effort
                }
            }
            ManagedObject.delete(proxyNodes);
        }
    }

    /**
     * For each zone the local node belongs to, the runtime zone is fetched with getOrCreate, its
     * quorum is deactivated and the zone is deleted. A zone that did not exist at runtime is
     * therefore created and deleted immediately. The local node must be present in nodeDeploy.
     */
    private void deactivateHA(Version version, NodeDeploy nodeDeploy)
    {
        // find all availability zones bound to this node, deactivate their quorum and delete them

        Node node = nodeDeploy.nodes.get(System.getProperty("com.kabira.platform.node.name"));

        if (node.availabilityZoneMemberships != null)
        {
            for (Map.Entry<String, Object> availabilityZoneMembershipEntry : node.availabilityZoneMemberships.entrySet())
            {
                String availabilityZoneName = availabilityZoneMembershipEntry.getKey();

                com.tibco.ep.dtm.ha.AvailabilityZone availabilityZone =
                        com.tibco.ep.dtm.ha.AvailabilityZone.getOrCreate(availabilityZoneName);
                availabilityZone.deactivateQuorum();

                ManagedObject.delete(availabilityZone);
            }
        }
    }

    /**
     * The activating version's local node must pass both the web server and secure profile audits.
     * The deactivating version's profile is audited as well, because replaced later builds
     * settings from both profiles through getSecuritySettings, which relies on the audit having
     * already caught bad profiles.
     */
    public void auditReplace(final Version deactivating, final Version activating) throws ConfigurationException
    {
        // find my node

        for (Config config: activating.getConfigs())
        {
            if (config instanceof NodeDeploy)
            {
                Node node = ((NodeDeploy)config).nodes.get(System.getProperty("com.kabira.platform.node.name"));

                auditWebServerConfiguration(node);
                auditSecureProfile(activating, node);
            }
        }

        for (Config config: deactivating.getConfigs())
        {
            if (config instanceof NodeDeploy)
            {
                Node node = ((NodeDeploy)config).nodes.get(System.getProperty("com.kabira.platform.node.name"));

                auditSecureProfile(deactivating, node);
            }
        }
    }

    /**
     * First deletes the deactivating deployment's activator without calling deactivate on it.
     * Then, for each NodeDeploy in the activating version, it moves the web server and the
     * secure-profile references from the deactivating deploy to the activating one.
     */
    public void replaced(final Version deactivating, final Version activating)
    {
        logger.debug("Deployment configuration " + deactivating.getName() + " " + deactivating.versionId + " replaced by " + activating.getName() + " " + activating.versionId);

        NodeDeploy deactivatingConfig = null;

        for (Config config: deactivating.getConfigs())
        {
            if (config instanceof NodeDeploy)
            {
                // When the deactivating version holds several NodeDeploy configs, the last one
                // seen becomes the old side used below.
                deactivatingConfig = (NodeDeploy)config;

                // delete the runtime distribution activator of the deactivating deployment

                NodeDeployDistributionActivator distributionActivator =
                        NodeDeployDistributionActivator.get((NodeDeploy)config);
                if (distributionActivator != null)
                {
                    ManagedObject.delete(distributionActivator);
                }
            }
        }

        for (Config config: activating.getConfigs())
        {
            if (config instanceof NodeDeploy)
            {
                // adjust what is available web wise

                updateWebServer(deactivatingConfig, (NodeDeploy)config);
                updateSecurity(deactivating, deactivatingConfig, activating, (NodeDeploy)config);
            }
        }
    }

    /**
     * Only the runtime distribution activator is deleted here. Web server and security state are
     * left as they are.
     */
    public void removed(final Version version) {
        for (Config config: version.getConfigs())
        {
            if (config instanceof NodeDeploy)
            {
                NodeDeploy deploy = (NodeDeploy)config;
                // delete the runtime distribution activator for this deployment
                NodeDeployDistributionActivator distributionActivator =
                        NodeDeployDistributionActivator.get(deploy);
                if (distributionActivator != null)
                {
                    ManagedObject.delete(distributionActivator);
                }
            }
        }
    }

    /**
     * Builds the memory throttle from the node type. A thresholdPercentage of 0 is turned into
     * 100, while any other value is copied, so 0 gives 100 and 80 gives 80. frequency takes
     * checksPerSecond.
     */
    private void createMemoryThrottle(String versionId, String groupId, List<Config> additions, NodeType runtimeNodeType)
    {
        MemoryThrottle m = new MemoryThrottle();
        m.versionId = versionId;
        m.groupId = groupId;
        m.frequency = runtimeNodeType.checksPerSecond;
        if (runtimeNodeType.thresholdPercentage == 0)
        {
            m.thresholdPercentage = 100;
        }
        else
        {
            m.thresholdPercentage = runtimeNodeType.thresholdPercentage;
        }
        additions.add(m);
    }

    /**
     * Copies only noDestinationTimeoutSeconds from the node type, plus the version and group
     * identifiers.
     */
    private void createEventBus(String versionId, String groupId, List<Config> additions, NodeType runtimeNodeType)
    {
        EventBus e = new EventBus();
        e.versionId = versionId;
        e.groupId = groupId;
        e.noDestinationTimeoutSeconds = runtimeNodeType.noDestinationTimeoutSeconds;
        additions.add(e);
    }

    /**
     * Copies the flush interval and maximumObjectsPerType from the node type into a new Flusher
     * appended to additions.
     */
    private void createFlusher(String versionId, String groupId, List<Config> additions, NodeType runtimeNodeType)
    {
        Flusher f = new Flusher();
        f.versionId = versionId;
        f.groupId = groupId;
        f.flushIntervalSeconds = runtimeNodeType.flushIntervalSeconds;
        f.maximumObjectsPerType = runtimeNodeType.maximumObjectsPerType;
        additions.add(f);
    }

    /**
     * Runs three checks. First, for every node, each router binding must name an existing Router
     * whose class loads, and the node's memberships in zones the local node also belongs to are
     * audited for static partition conflicts and dynamic primary/backup bindings. Second, the
     * dynamic member patterns of every zone are matched against the names of nodes that exist in
     * the cluster. Finally, it throws for any zone where a backup was found but no primary.
     */
    private void auditHA(com.tibco.ep.dtm.configuration.hocon.parser.Map<AvailabilityZoneMembership> availabilityZoneMemberships, com.tibco.ep.dtm.configuration.hocon.parser.Map<AvailabilityZone> availabilityZones, com.tibco.ep.dtm.configuration.hocon.parser.Map<Node> nodes) throws ConfigurationException
    {
        // Maps a partition name to the node bound ACTIVE to it. Entries accumulate across all
        // nodes and zones, so a second ACTIVE binding anywhere for the same partition name is
        // reported.
        HashMap<String, String> activePartitions = new HashMap<String, String>();
        // Holds a per-zone flag: true once a primary is identified, false when only a backup has
        // been seen, and absent when neither has been seen. The flag only moves toward true,
        // because the backup branches write false only when no entry exists. For example, backup
        // then primary gives true, and primary then backup stays true.
        HashMap<String, Boolean> activeZone = new HashMap<String, Boolean>();

        for (Map.Entry<String,Object> nodeEntry: nodes.entrySet())
        {
            Node node = (Node)nodeEntry.getValue();
            String nodeName = nodeEntry.getKey();
            if (node.routerBindings != null && node.routerBindings.length > 0)
            {
                for (int i = 0; i < node.routerBindings.length; i++)
                {
                    // validate the entry we are pointing at is there

                    Router runtimeRouter = Router.get(node.routerBindings[i].routerName);
                    if (runtimeRouter == null)
                    {
                        throw new ConfigurationException(MessageFormat.
                                format(NodeDeployMessageBundle.
                                        ERROR_ROUTER_NOT_FOUND, node.routerBindings[i].routerName));
                    }
                    else
                    {
                        try
                        {
                            // Only checks that the router class can be loaded. The router is not
                            // created during the audit.
                            Class.forName(runtimeRouter.className);
                        }
                        catch (ClassNotFoundException e)
                        {
                            throw new ConfigurationException(MessageFormat.
                                    format(NodeDeployMessageBundle.
                                            ERROR_ROUTER_CLASS_NOT_FOUND, runtimeRouter.className, runtimeRouter.name));
                        }
                    }
                }
            }
            if (node.availabilityZoneMemberships != null && node.availabilityZoneMemberships.size() != 0)
            {
                // The same local node entry is looked up for every node. The assertion only runs
                // when assertions are enabled.
                Node thisNode = nodes.get(System.getProperty("com.kabira.platform.node.name"));
                assert thisNode != null;

                // audit each zone

                for (Map.Entry<String, Object> availabilityZoneMembershipEntry : node.availabilityZoneMemberships.entrySet())
                {
                    AvailabilityZoneMembership availabilityZoneMembership = (AvailabilityZoneMembership) availabilityZoneMembershipEntry.getValue();
                    String availabilityZoneName = availabilityZoneMembershipEntry.getKey();
                    logger.trace("Examining availability zone " + availabilityZoneName + " from application definition");

                    // If this node is not a member of this zone, then skip the auditing of this zone

                    if (thisNode.availabilityZoneMemberships == null || thisNode.availabilityZoneMemberships.get(availabilityZoneName) == null)
                    {
                        logger.debug("Skipping audit of availability zone " + availabilityZoneName + " since this node is not a member");
                        continue;
                    }

                    // the zone must be defined

                    AvailabilityZone availabilityZone = availabilityZones.get(availabilityZoneName);
                    if (availabilityZone == null)
                    {
                        // can't find the zone. exception
                        throw new ConfigurationException(MessageFormat.
                                format(NodeDeployMessageBundle.
                                        ERROR_ZONE_NOT_DEFINED, availabilityZoneName));
                    }

                    // static partitioning

                    // audit static policy (if any)

                    if (availabilityZone.staticPartitionPolicy != null)
                    {
                        if (availabilityZoneMembership.staticPartitionBindings != null && availabilityZoneMembership.staticPartitionBindings.size() > 0)
                        {
                            // sort by rank

                            Map<String, Long> unsorted = new HashMap<String, Long>();
                            for (String partitionName : availabilityZoneMembership.staticPartitionBindings.keySet())
                            {
                                // When the policy lists no static partitions, bindings are not
                                // validated and unsorted stays empty, so the rank loop below does
                                // nothing.
                                if (availabilityZone.staticPartitionPolicy.staticPartitions != null)
                                {
                                    StaticPartition partition = availabilityZone.staticPartitionPolicy.staticPartitions.get(partitionName);
                                    if (partition != null)
                                    {
                                        unsorted.put(partitionName, partition.rank);
                                    }
                                    else
                                    {
                                        throw new ConfigurationException(MessageFormat.
                                                format(NodeDeployMessageBundle.
                                                        ERROR_STATIC_PARTITION_NO_ZONE, partitionName, availabilityZoneName));
                                    }
                                }
                            }

                            // Partitions are visited in ascending rank. For example, ranks {B=2,
                            // A=1} are visited as A then B.
                            for (String partitionName : sortByValue(unsorted).keySet())
                            {
                                StaticPartitionBinding staticPartitionBinding = availabilityZoneMembership.staticPartitionBindings.get(partitionName);

                                // a partition may only have one active node

                                if (staticPartitionBinding.type == StaticPartitionBinding.Type.ACTIVE)
                                {
                                    if (activePartitions.get(partitionName) != null)
                                    {
                                        throw new ConfigurationException(MessageFormat.
                                                format(NodeDeployMessageBundle.
                                                        ERROR_MULTIPLE_ACTIVE, nodeName, partitionName));
                                    }
                                }
                                // A REPLICA binding fails only when the node already recorded as
                                // ACTIVE for this partition name is this same node, for instance
                                // through a membership in another zone that was visited earlier.
                                if (staticPartitionBinding.type == StaticPartitionBinding.Type.REPLICA)
                                {
                                    if (activePartitions.get(partitionName) != null)
                                    {
                                        if (activePartitions.get(partitionName).equals(nodeName))
                                        {
                                            throw new ConfigurationException(MessageFormat.
                                                    format(NodeDeployMessageBundle.
                                                            ERROR_ACTIVE_AND_REPLICA, nodeName, partitionName));
                                        }
                                    }
                                }
                                // The ACTIVE binding is recorded only after both checks, so a
                                // later ACTIVE binding of the same partition by any node fails the
                                // multiple-active check.
                                if (staticPartitionBinding.type == StaticPartitionBinding.Type.ACTIVE)
                                {
                                    activePartitions.put(partitionName, nodeName);
                                }
                            }

                        }
                    }

                    // dynamic partitioning

                    else if (availabilityZoneMembership.dynamicPartitionBinding != null)
                    {
                        // A PRIMARY binding marks the zone only when the zone's dynamic policy has
                        // a non-empty primaryMemberPattern. A PRIMARY binding without a pattern
                        // leaves the flag unchanged.
                        if (availabilityZoneMembership.dynamicPartitionBinding.type == DynamicPartitionBinding.Type.PRIMARY)
                        {
                            if (availabilityZone.dynamicPartitionPolicy != null)
                            {
                                if (availabilityZone.dynamicPartitionPolicy.primaryMemberPattern != null && availabilityZone.dynamicPartitionPolicy.primaryMemberPattern.length() > 0)
                                {
                                    // We have a pattern for the primary node, mark the zone as having a primary
                                    if (activeZone.get(availabilityZoneName) == null || !activeZone.get(availabilityZoneName))
                                    {
                                        activeZone.put(availabilityZoneName, true);
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Any non-PRIMARY dynamic binding is treated as a backup. It records
                            // false only when the zone has no flag yet, so it never undoes a
                            // primary found earlier.
                            if (availabilityZone.dynamicPartitionPolicy != null)
                            {
                                if (availabilityZone.dynamicPartitionPolicy.backupMemberPattern != null && availabilityZone.dynamicPartitionPolicy.backupMemberPattern.length() > 0)
                                {
                                    // We have a pattern for the backup node.
                                    // If a primary has not been identified yet, keep track of the backup pattern

                                    if (activeZone.get(availabilityZoneName) == null)
                                    {
                                        activeZone.put(availabilityZoneName, false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The second pass looks at every zone, not just the local node's memberships, for each
        // configured node that ActiveNode reports as existing. Pattern.matches needs the whole
        // name to match, so "A.*" matches "A1" but not "XA1". A pattern that does not compile
        // raises PatternSyntaxException from here.
        for (Map.Entry<String,Object> nodeEntry: nodes.entrySet())
        {
            String nodeName = nodeEntry.getKey();

            // skip this node, it is not part of the cluster
            if (!ActiveNode.exists(nodeName))
            {
                continue;
            }

            for (String availabilityZoneName : availabilityZones.keySet())
            {
                AvailabilityZone availabilityZone = availabilityZones.get(availabilityZoneName);

                if (availabilityZone.dynamicPartitionPolicy != null)
                {
                    if (availabilityZone.dynamicPartitionPolicy.primaryMemberPattern != null && Pattern.matches(availabilityZone.dynamicPartitionPolicy.primaryMemberPattern, nodeName))
                    {
                        // An empty pattern can only match an empty node name, and the length check
                        // keeps such a pattern from marking the zone. This is consistent with the
                        // first pass.
                        if (availabilityZone.dynamicPartitionPolicy.primaryMemberPattern != null && availabilityZone.dynamicPartitionPolicy.primaryMemberPattern.length() > 0)
                        {
                            if (activeZone.get(availabilityZoneName) == null || !activeZone.get(availabilityZoneName))
                            {
                                activeZone.put(availabilityZoneName, true);
                            }
                        }
                    }
                    if (availabilityZone.dynamicPartitionPolicy.backupMemberPattern != null && Pattern.matches(availabilityZone.dynamicPartitionPolicy.backupMemberPattern, nodeName))
                    {
                        if (availabilityZone.dynamicPartitionPolicy.backupMemberPattern != null && availabilityZone.dynamicPartitionPolicy.backupMemberPattern.length() > 0)
                        {
                            if (activeZone.get(availabilityZoneName) == null)
                            {
                                activeZone.put(availabilityZoneName, false);
                            }
                        }
                    }
                }
            }
        }

        // validate that a primary was found for every zone with a member pattern

        for (Map.Entry<String, Boolean> entry : activeZone.entrySet())
        {
            // Zones with a false flag had a backup but no primary, so they fail. Zones with no
            // flag, or with true, pass.
            if (!entry.getValue())
            {
                throw new ConfigurationException(MessageFormat.
                    format(NodeDeployMessageBundle.
                            ERROR_NO_ACTIVE, entry.getKey()));
            }
        }
    }

    /**
     * Builds the runtime high-availability state that auditHA checked. First it handles router
     * bindings and every node's memberships; then it makes a cluster pass over all zones and a
     * load-on-nodes pass for partitions still lacking an active node. After that it removes unused
     * static partitions, creates the active partitions with their replicas, registers each zone's
     * policy and constructs dynamic routers. A missing router or zone only logs a warning here.
     */
    private void createHA(com.tibco.ep.dtm.configuration.hocon.parser.Map<AvailabilityZoneMembership> availabilityZoneMemberships, com.tibco.ep.dtm.configuration.hocon.parser.Map<AvailabilityZone> availabilityZones, com.tibco.ep.dtm.configuration.hocon.parser.Map<Node> nodes) throws HighAvailabilityException
    {
        // Tracks the same per-zone primary/backup flag as in auditHA.
        HashMap<String, Boolean> activeZone = new HashMap<String, Boolean>();
        // Maps a partition name to the name of the data distribution policy it belongs to. The
        // partition creation loop uses it to find the policy for each active partition.
        HashMap<String, String> partitionPolicy = new HashMap<String, String> ();

        // Kept in the order the partitions are found, which is rank order, so they are set up in that order.
        HashMap<String, String> activePartitions = new LinkedHashMap<String, String>();
        // Maps a partition name to its replica nodes. Each node appears at most once per
        // partition.
        HashMap<String, List<ReplicaNode>> replicaPartitions = new HashMap<String, List<ReplicaNode>>();

        // Map zone names to policies. Used later to dispose of unused static partitions

        HashMap<String, String> zoneToPolicy = new HashMap<String, String>();

        // routers not bound to an availability zone

        HashMap<String, String> routers = new HashMap<String, String>();

        // create the zone first
        for (Map.Entry<String,Object> nodeEntry: nodes.entrySet())
        {
            Node node = (Node)nodeEntry.getValue();
            String nodeName = nodeEntry.getKey();
            logger.trace("Examining node " + nodeName + " from application definition");

            // lets handle the nodes routers

            if (node.routerBindings != null && node.routerBindings.length > 0)
            {
                for (int i = 0; i < node.routerBindings.length; i++)
                {
                    // a missing router only produces a warning here

                    Router runtimeRouter = Router.get(node.routerBindings[i].routerName);
                    if (runtimeRouter == null)
                    {
                        logger.warn(MessageFormat.
                                format(NodeDeployMessageBundle.
                                ERROR_ROUTER_NOT_FOUND, node.routerBindings[i].routerName));
                    }
                    else
                    {
                        // A router bound to a zone becomes a partitioned router on that zone,
                        // whose name comes from Map.findKey applied to the binding's
                        // availabilityZone value. If the class cannot be loaded, only a stack
                        // trace is printed and the partitioned router is still created.
                        if (node.routerBindings[i].availabilityZone != null)
                        {
                            // static
                            try
                            {
                                Class.forName(runtimeRouter.className);
                            }
                            catch (ClassNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            com.tibco.ep.dtm.ha.AvailabilityZone.getOrCreate(com.tibco.ep.dtm.configuration.hocon.parser.Map.findKey(node.routerBindings[i].availabilityZone)).createPartitionedRouter(node.routerBindings[i].routerName, runtimeRouter.className);
                        }
                        else
                        {
                            // dynamic
                            routers.put(node.routerBindings[i].routerName, runtimeRouter.className);
                        }
                    }
                }
            }

            if (node.availabilityZoneMemberships != null && node.availabilityZoneMemberships.size() != 0)
            {
                Node thisNode = nodes.get(System.getProperty("com.kabira.platform.node.name"));
                assert thisNode != null;

                // create each zone

                for (Map.Entry<String, Object> availabilityZoneMembershipEntry : node.availabilityZoneMemberships.entrySet())
                {
                    AvailabilityZoneMembership availabilityZoneMembership = (AvailabilityZoneMembership) availabilityZoneMembershipEntry.getValue();
                    String availabilityZoneName = availabilityZoneMembershipEntry.getKey();
                    logger.trace("Examining availability zone " + availabilityZoneName + " from application definition");

                    AvailabilityZone availabilityZone = availabilityZones.get(availabilityZoneName);
                    // Unlike auditHA, this covers memberships of zones the local node may not
                    // belong to, and an undefined zone is skipped with a warning rather than
                    // failing.
                    if (availabilityZone == null)
                    {
                        logger.warn(MessageFormat.format(NodeDeployMessageBundle.ERROR_ZONE_NOT_DEFINED, availabilityZoneName));
                        continue;
                    }

                    // create/get zone

                    com.tibco.ep.dtm.ha.AvailabilityZone haAvailabilityZone =
                            com.tibco.ep.dtm.ha.AvailabilityZone.getOrCreate(availabilityZoneName);
                    // add this node into the zone

                    haAvailabilityZone.addNode(nodeName, availabilityZoneMembership.votes);

                    // set up voting policy

                    if (availabilityZone.percentageOfVotes != null)
                    {
                        haAvailabilityZone.setPercentageOfVotes(availabilityZone.percentageOfVotes);
                    }
                    else if (availabilityZone.minimumNumberOfVotes != null)
                    {
                        haAvailabilityZone.setMinimumNumberOfVotes(availabilityZone.minimumNumberOfVotes);
                    }

                    // lets set up our data distribution policy

                    DataDistributionPolicy dataDistributionPolicy = DataDistributionPolicy.get(availabilityZone.dataDistributionPolicy);
                    zoneToPolicy.put(availabilityZoneName, availabilityZone.dataDistributionPolicy);

                    if (dataDistributionPolicy instanceof StaticDataDistributionPolicy)
                    {
                        StaticDataDistributionPolicy staticDataDistributionPolicy = (StaticDataDistributionPolicy) dataDistributionPolicy;

                        // lets set up the static data distribution policy
                        if (availabilityZone.staticPartitionPolicy != null)
                        {
                            // If this node is not a member of this zone, then skip the rest.

                            if (thisNode.availabilityZoneMemberships.get(availabilityZoneName) == null)
                            {
                                logger.debug("Skipping availability zone " + availabilityZoneName + " since this node is not a member");
                                continue;
                            }

                            // REVERSE_CONFIGURATION maps to REVERSE_ORDERED and any other disable
                            // order maps to REVERSE_LOCAL_THEN_REMOTE. Likewise, CONFIGURATION
                            // maps to ORDERED and any other enable order maps to
                            // REMOTE_THEN_LOCAL.
                            if (availabilityZone.staticPartitionPolicy.disableOrder == DisableOrder.REVERSE_CONFIGURATION)
                            {
                                staticDataDistributionPolicy.setDisableOrder(com.tibco.ep.dtm.ha.DisableOrder.REVERSE_ORDERED);
                            }
                            else
                            {
                                staticDataDistributionPolicy.setDisableOrder(com.tibco.ep.dtm.ha.DisableOrder.REVERSE_LOCAL_THEN_REMOTE);
                            }
                            if (availabilityZone.staticPartitionPolicy.enableOrder == EnableOrder.CONFIGURATION)
                            {
                                staticDataDistributionPolicy.setEnableOrder(com.tibco.ep.dtm.ha.EnableOrder.ORDERED);
                            }
                            else
                            {
                                staticDataDistributionPolicy.setEnableOrder(com.tibco.ep.dtm.ha.EnableOrder.REMOTE_THEN_LOCAL);
                            }

                            // bind partitions

                            if (availabilityZoneMembership.staticPartitionBindings != null && availabilityZoneMembership.staticPartitionBindings.size() > 0)
                            {
                                // sort by rank

                                Map<String, Long> unsorted = new HashMap<String, Long>();
                                for (String partitionName : availabilityZoneMembership.staticPartitionBindings.keySet())
                                {
                                    // lets get the rank
                                    if (availabilityZone.staticPartitionPolicy.staticPartitions != null)
                                    {
                                        StaticPartition partition = availabilityZone.staticPartitionPolicy.staticPartitions.get(partitionName);
                                        // Relies on auditHA having rejected bindings to partitions
                                        // that the zone does not define.
                                        assert partition != null;
                                        unsorted.put(partitionName, partition.rank);
                                    }
                                }

                                // Rank order matters here because it sets the insertion order of
                                // activePartitions and therefore the order in which partitions are
                                // created below.
                                for (String partitionName : sortByValue(unsorted).keySet())
                                {
                                    StaticPartitionBinding staticPartitionBinding = availabilityZoneMembership.staticPartitionBindings.get(partitionName);
                                    logger.debug("Examining static partition " + partitionName + " from application definition");

                                    // need to track this for garbage collection later on

                                    partitionPolicy.put(partitionName, availabilityZone.dataDistributionPolicy);

                                    // if active is set save it for later

                                    if (staticPartitionBinding.type == StaticPartitionBinding.Type.ACTIVE)
                                    {
                                        activePartitions.put(partitionName, nodeName);
                                    }
                                    else
                                    {
                                        List<ReplicaNode> replicaNodes = replicaPartitions.get(partitionName);
                                        if (replicaNodes == null)
                                        {
                                            replicaNodes = new ArrayList<ReplicaNode>();
                                            replicaPartitions.put(partitionName, replicaNodes);
                                        }

                                        // The scan keeps a node from being listed twice when the
                                        // same binding is seen again in the second pass. The
                                        // replication setting from the first sighting is kept.
                                        boolean added = false;
                                        for (ReplicaNode r : replicaNodes)
                                        {
                                            if (r.getNodeName().equals(nodeName))
                                            {
                                                added = true;
                                            }
                                        }

                                        if (!added)
                                        {
                                            replicaNodes.add(new ReplicaNode(nodeName, staticPartitionBinding.replication));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // dynamic

                        DynamicDataDistributionPolicy dynamicDataDistributionPolicy = (DynamicDataDistributionPolicy)dataDistributionPolicy;
                        if (availabilityZoneMembership.dynamicPartitionBinding != null)
                        {
                            // The node's region type is set from its binding even when the zone
                            // has no member pattern. The pattern and the flag are set only when a
                            // non-empty pattern exists.
                            if (availabilityZoneMembership.dynamicPartitionBinding.type == DynamicPartitionBinding.Type.PRIMARY)
                            {
                                dynamicDataDistributionPolicy.
                                        setNodeType(nodeName, RegionType.PRIMARY);
                                if (availabilityZone.dynamicPartitionPolicy != null)
                                {
                                    if (availabilityZone.dynamicPartitionPolicy.primaryMemberPattern != null && availabilityZone.dynamicPartitionPolicy.primaryMemberPattern.length() > 0)
                                    {
                                        // We have a pattern for the primary node
                                        dynamicDataDistributionPolicy.setNodePattern(RegionType.PRIMARY, availabilityZone.dynamicPartitionPolicy.primaryMemberPattern);

                                        // nothing more to do if a primary was already identified for this zone

                                        if (activeZone.get(availabilityZoneName) != null && activeZone.get(availabilityZoneName))
                                        {
                                            // Once a primary is known for the zone, the loop moves
                                            // on to the next membership without writing the flag
                                            // again.
                                            continue;
                                        }
                                        activeZone.put(availabilityZoneName, true);
                                    }
                                }
                            }
                            else
                            {
                                dynamicDataDistributionPolicy.
                                        setNodeType(nodeName, RegionType.BACKUP);
                                if (availabilityZone.dynamicPartitionPolicy != null)
                                {
                                    if (availabilityZone.dynamicPartitionPolicy.backupMemberPattern != null && availabilityZone.dynamicPartitionPolicy.backupMemberPattern.length() > 0)
                                    {
                                        // We have a pattern for the backup node
                                        dynamicDataDistributionPolicy.setNodePattern(RegionType.BACKUP, availabilityZone.dynamicPartitionPolicy.backupMemberPattern);

                                        // track the backup pattern only if no primary was identified yet

                                        if (activeZone.get(availabilityZoneName) == null)
                                        {
                                            activeZone.put(availabilityZoneName, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Clean up over lap between bindings and load on nodes pattern.

        for (Map.Entry<String,Object> nodeEntry: nodes.entrySet())
        {
            Node node = (Node)nodeEntry.getValue();
            String nodeName = nodeEntry.getKey();

            // skip this node, it is not part of the cluster
            if (!ActiveNode.exists(nodeName))
            {
                continue;
            }

            for (String availabilityZoneName : availabilityZones.keySet())
            {
                AvailabilityZone availabilityZone = availabilityZones.get(availabilityZoneName);

                // This creates runtime zones for every configured zone as soon as any configured
                // node exists in the cluster, including zones no node is a member of.
                com.tibco.ep.dtm.ha.AvailabilityZone haAvailabilityZone =
                        com.tibco.ep.dtm.ha.AvailabilityZone.getOrCreate(availabilityZoneName);

                DataDistributionPolicy dataDistributionPolicy = DataDistributionPolicy.get(availabilityZone.dataDistributionPolicy);
                zoneToPolicy.put(availabilityZoneName, availabilityZone.dataDistributionPolicy);

                if (dataDistributionPolicy instanceof StaticDataDistributionPolicy)
                {
                    StaticDataDistributionPolicy staticDataDistributionPolicy = (StaticDataDistributionPolicy) dataDistributionPolicy;

                    if (availabilityZone.percentageOfVotes != null)
                    {
                        haAvailabilityZone.setPercentageOfVotes(availabilityZone.percentageOfVotes);
                    }
                    else if (availabilityZone.minimumNumberOfVotes != null)
                    {
                        haAvailabilityZone.setMinimumNumberOfVotes(availabilityZone.minimumNumberOfVotes);
                    }
                    if (availabilityZone.staticPartitionPolicy != null)
                    {
                        if (availabilityZone.staticPartitionPolicy.disableOrder == DisableOrder.REVERSE_CONFIGURATION)
                        {
                            staticDataDistributionPolicy.setDisableOrder(com.tibco.ep.dtm.ha.DisableOrder.REVERSE_ORDERED);
                        }
                        else
                        {
                            staticDataDistributionPolicy.setDisableOrder(com.tibco.ep.dtm.ha.DisableOrder.REVERSE_LOCAL_THEN_REMOTE);
                        }
                        if (availabilityZone.staticPartitionPolicy.enableOrder == EnableOrder.CONFIGURATION)
                        {
                            staticDataDistributionPolicy.setEnableOrder(com.tibco.ep.dtm.ha.EnableOrder.ORDERED);
                        }
                        else
                        {
                            staticDataDistributionPolicy.setEnableOrder(com.tibco.ep.dtm.ha.EnableOrder.REMOTE_THEN_LOCAL);
                        }

                        Map<String, Long> unsorted = new HashMap<String, Long>();
                        if (availabilityZone.staticPartitionPolicy.staticPartitions != null)
                        {
                            for (String partitionName : availabilityZone.staticPartitionPolicy.staticPartitions.keySet())
                            {
                                StaticPartition partition = availabilityZone.staticPartitionPolicy.staticPartitions.get(partitionName);
                                unsorted.put(partitionName, partition.rank);
                            }
                        }

                        for (String partitionName : sortByValue(unsorted).keySet())
                        {
                            // A node without memberships, or without a membership in this zone,
                            // contributes no partitions here.
                            AvailabilityZoneMembership availabilityZoneMembership = node.availabilityZoneMemberships == null ? null : node.availabilityZoneMemberships.get(availabilityZoneName);
                            if (availabilityZoneMembership != null && availabilityZoneMembership.staticPartitionBindings != null)
                            {
                                StaticPartitionBinding staticPartitionBinding = availabilityZoneMembership.staticPartitionBindings.get(partitionName);
                                if (staticPartitionBinding != null)
                                {
                                    logger.trace("Examining static partition " + partitionName + " from application definition");

                                    // need to track this for garbage collection later on

                                    partitionPolicy.put(partitionName, availabilityZone.dataDistributionPolicy);

                                    // if active is set save it for later

                                    if (staticPartitionBinding.type == StaticPartitionBinding.Type.ACTIVE)
                                    {
                                        activePartitions.put(partitionName, nodeName);
                                    }
                                    else
                                    {
                                        List<ReplicaNode> replicaNodes = replicaPartitions.get(partitionName);
                                        if (replicaNodes == null)
                                        {
                                            replicaNodes = new ArrayList<ReplicaNode>();
                                            replicaPartitions.put(partitionName, replicaNodes);
                                        }

                                        boolean added = false;
                                        for (ReplicaNode r : replicaNodes)
                                        {
                                            if (r.getNodeName().equals(nodeName))
                                            {
                                                added = true;
                                            }
                                        }

                                        if (!added)
                                        {
                                            replicaNodes.add(new ReplicaNode(nodeName, staticPartitionBinding.replication));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    DynamicDataDistributionPolicy dynamicDataDistributionPolicy = (DynamicDataDistributionPolicy)dataDistributionPolicy;

                    if (availabilityZone.dynamicPartitionPolicy != null)
                    {
                        if (availabilityZone.dynamicPartitionPolicy.primaryMemberPattern != null && Pattern.matches(availabilityZone.dynamicPartitionPolicy.primaryMemberPattern, nodeName))
                        {
                            if (availabilityZone.dynamicPartitionPolicy != null)
                            {
                                if (availabilityZone.dynamicPartitionPolicy.primaryMemberPattern != null && availabilityZone.dynamicPartitionPolicy.primaryMemberPattern.length() > 0)
                                {
                                    // We have a pattern for the primary node
                                    dynamicDataDistributionPolicy.setNodePattern(RegionType.PRIMARY, availabilityZone.dynamicPartitionPolicy.primaryMemberPattern);

                                    // mark the zone as having a primary unless already done

                                    if (activeZone.get(availabilityZoneName) == null || !activeZone.get(availabilityZoneName))
                                    {
                                        activeZone.put(availabilityZoneName, true);
                                    }
                                }
                            }
                        }
                        if (availabilityZone.dynamicPartitionPolicy.backupMemberPattern != null && Pattern.matches(availabilityZone.dynamicPartitionPolicy.backupMemberPattern, nodeName))
                        {
                            if (availabilityZone.dynamicPartitionPolicy != null)
                            {
                                if (availabilityZone.dynamicPartitionPolicy.backupMemberPattern != null && availabilityZone.dynamicPartitionPolicy.backupMemberPattern.length() > 0)
                                {
                                    // We have a pattern for the backup node
                                    dynamicDataDistributionPolicy.setNodePattern(RegionType.BACKUP, availabilityZone.dynamicPartitionPolicy.backupMemberPattern);

                                    // track the backup pattern only if no primary was identified yet

                                    if (activeZone.get(availabilityZoneName) == null)
                                    {
                                        activeZone.put(availabilityZoneName, false);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }

        // do the LoadOnNodePattern

        for (String availabilityZoneName : availabilityZones.keySet())
        {
            AvailabilityZone availabilityZone = availabilityZones.get(availabilityZoneName);

            // static
            if (availabilityZone.staticPartitionPolicy != null &&
                    availabilityZone.staticPartitionPolicy.loadOnNodesPattern != null &&
                    availabilityZone.staticPartitionPolicy.staticPartitions != null &&
                    availabilityZone.staticPartitionPolicy.staticPartitions.size() > 0 &&
                    Pattern.matches(availabilityZone.staticPartitionPolicy.loadOnNodesPattern, System.getProperty("com.kabira.platform.node.name")))
            {
                // Sort the partitions
                Map<String, Long> unsorted = new HashMap<String, Long>();
                for (String partitionName : availabilityZone.staticPartitionPolicy.staticPartitions.keySet())
                {
                    StaticPartition partition = availabilityZone.staticPartitionPolicy.staticPartitions.get(partitionName);
                    unsorted.put(partitionName, partition.rank);
                }
                for (String partitionName : sortByValue(unsorted).keySet())
                {
                    // skip partitions that already have an active node
                    if (activePartitions.get(partitionName) == null)
                    {
                        logger.debug("Adding foreign partition " + partitionName);
                        // add it in
                        for (Map.Entry<String, Object> searchNodeEntry : nodes.entrySet())
                        {
                            Node searchThisNode = (Node) searchNodeEntry.getValue();
                            String nodeName = searchNodeEntry.getKey();

                            if (searchThisNode.availabilityZoneMemberships != null && searchThisNode.availabilityZoneMemberships.get(availabilityZoneName) != null)
                            {
                                    com.tibco.ep.dtm.ha.AvailabilityZone haAvailabilityZone =
                                            com.tibco.ep.dtm.ha.AvailabilityZone.getOrCreate(availabilityZoneName);

                                    DataDistributionPolicy dataDistributionPolicy = DataDistributionPolicy.get(availabilityZone.dataDistributionPolicy);
                                    zoneToPolicy.put(availabilityZoneName, availabilityZone.dataDistributionPolicy);
                                    // The outer condition already guarantees a static partition
                                    // policy, so this cast assumes the named policy is a static
                                    // one. The load-on-nodes pattern is set on it only in this
                                    // pass.
                                    StaticDataDistributionPolicy staticDataDistributionPolicy = (StaticDataDistributionPolicy) dataDistributionPolicy;
                                    if (availabilityZone.percentageOfVotes != null)
                                    {
                                        haAvailabilityZone.setPercentageOfVotes(availabilityZone.percentageOfVotes);
                                    }
                                    else if (availabilityZone.minimumNumberOfVotes != null)
                                    {
                                        haAvailabilityZone.setMinimumNumberOfVotes(availabilityZone.minimumNumberOfVotes);
                                    }
                                    if (availabilityZone.staticPartitionPolicy.loadOnNodesPattern != null)
                                    {
                                        staticDataDistributionPolicy.setLoadOnNodesPattern(availabilityZone.staticPartitionPolicy.loadOnNodesPattern);
                                    }

                                    if (availabilityZone.staticPartitionPolicy.disableOrder == DisableOrder.REVERSE_CONFIGURATION)
                                    {
                                        staticDataDistributionPolicy.setDisableOrder(com.tibco.ep.dtm.ha.DisableOrder.REVERSE_ORDERED);
                                    }
                                    else
                                    {
                                        staticDataDistributionPolicy.setDisableOrder(com.tibco.ep.dtm.ha.DisableOrder.REVERSE_LOCAL_THEN_REMOTE);
                                    }
                                    if (availabilityZone.staticPartitionPolicy.enableOrder == EnableOrder.CONFIGURATION)
                                    {
                                        staticDataDistributionPolicy.setEnableOrder(com.tibco.ep.dtm.ha.EnableOrder.ORDERED);
                                    }
                                    else
                                    {
                                        staticDataDistributionPolicy.setEnableOrder(com.tibco.ep.dtm.ha.EnableOrder.REMOTE_THEN_LOCAL);
                                    }

                                    // check if the node is a replica or the node name

                                    AvailabilityZoneMembership searchAvailabilityZoneMembership = searchThisNode.availabilityZoneMemberships.get(availabilityZoneName);
                                    if (searchAvailabilityZoneMembership.staticPartitionBindings != null && searchAvailabilityZoneMembership.staticPartitionBindings.get(partitionName) != null)
                                    {
                                        StaticPartitionBinding searchStaticPartitionBinding = searchAvailabilityZoneMembership.staticPartitionBindings.get(partitionName);

                                        // need to track this for garbage collection later on

                                        partitionPolicy.put(partitionName, availabilityZone.dataDistributionPolicy);

                                        // if active is set save it for later

                                        if (searchStaticPartitionBinding.type == StaticPartitionBinding.Type.ACTIVE)
                                        {
                                            activePartitions.put(partitionName, searchNodeEntry.getKey());
                                        }
                                        else
                                        {
                                            List<ReplicaNode> replicaNodes = replicaPartitions.get(partitionName);
                                            if (replicaNodes == null)
                                            {
                                                replicaNodes = new ArrayList<ReplicaNode>();
                                                replicaPartitions.put(partitionName, replicaNodes);
                                            }

                                            boolean added = false;
                                            for (ReplicaNode r : replicaNodes)
                                            {
                                                // Here nodeName is the searched node, so the
                                                // duplicate check and the new ReplicaNode both refer
                                                // to the node that owns the binding.
                                                if (r.getNodeName().equals(nodeName))
                                                {
                                                    added = true;
                                                }
                                            }

                                            if (!added)
                                            {
                                                replicaNodes.add(new ReplicaNode(nodeName, searchStaticPartitionBinding.replication));
                                            }
                                        }
                                    }
                                }
                        }
                    }
                }
            }
        }

        // garbage collect any static partitions no longer in use

        for (String availabilityZoneName : zoneToPolicy.keySet())
        {
            DataDistributionPolicy policy = DataDistributionPolicy.get(zoneToPolicy.get(availabilityZoneName));
            if (policy != null && policy instanceof StaticDataDistributionPolicy)
            {
                StaticDataDistributionPolicy staticPolicy = (StaticDataDistributionPolicy)policy;
                for (String oldPartition : staticPolicy.getPartitions())
                {
                    // if we are not going to set it as active, delete it

                    if (activePartitions.get(oldPartition) == null)
                    {
                        staticPolicy.removePartition(oldPartition);
                    }
                }
            }
        }

        // add active partitions

        for (String partitionName : activePartitions.keySet())
        {
            // Every key in activePartitions received a partitionPolicy entry at the same time, so
            // the policy lookup here finds a name. The active node is set before the replicas, as
            // the existing comment requires.
            com.tibco.ep.dtm.ha.StaticPartition p = StaticDataDistributionPolicy.
                getOrCreate(partitionPolicy.get(partitionName)).
                    getOrCreatePartition(partitionName);
            p.setActiveNode(activePartitions.get(partitionName));

            // add the replicas only after we set the active nodes
            // OK if we have no replicas
            if (replicaPartitions.get(partitionName) != null)
            {
                p.setReplicaNodes(replicaPartitions.get(partitionName));
            }
            else
            {
                // An empty list is passed rather than skipping the call, so setReplicaNodes runs
                // for every active partition.
                p.setReplicaNodes(new ArrayList<ReplicaNode>());
            }
        }

        // register the data distribution policy with each zone
        for (String availabilityZoneName : zoneToPolicy.keySet())
        {
            // Policies are registered only after their partitions have been created and populated
            // above.
            com.tibco.ep.dtm.ha.AvailabilityZone.
                    getOrCreate(availabilityZoneName).
                            registerDataDistributionPolicy(DataDistributionPolicy.get(zoneToPolicy.get(availabilityZoneName)));
        }

        // Routers that already exist are skipped. Otherwise the router is constructed through its
        // single-String constructor with the router name and then configure() is called.
        // setAccessible lets a non-public constructor be used, and every reflection failure is
        // rethrown as HighAvailabilityException. For InvocationTargetException, the message is
        // taken from the constructor's own exception.
        for (String routerName : routers.keySet())
        {
            String className = routers.get(routerName);

            // configure only if we don't exist already
            if (com.tibco.ep.dtm.ha.routing.Router.getRouter(routerName) != null)
            {
                continue;
            }

            // find the constructor taking the router name

            Constructor<?> dc = null;
            try
            {
                dc = findRouterConstructor(className);
            }
            catch (ClassNotFoundException e)
            {
                throw new HighAvailabilityException(e.getMessage());
            }
            assert dc != null;
            logger.debug("found constructor {} for router {}", dc.toGenericString(), routerName);

            dc.setAccessible(true);

            com.tibco.ep.dtm.ha.routing.Router obj = null;

            try
            {
                obj = (com.tibco.ep.dtm.ha.routing.Router)dc.newInstance(routerName);
            }
            catch (InstantiationException e)
            {
                throw new HighAvailabilityException(e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                throw new HighAvailabilityException(e.getMessage());
            }
            catch (IllegalArgumentException e)
            {
                throw new HighAvailabilityException(e.getMessage());
            }
            catch (InvocationTargetException e)
            {
                throw new HighAvailabilityException(e.getCause().getMessage());
            }
            assert obj != null;
            obj.configure();
            logger.debug("created instance for router {}", routerName);
        }
    }

    // helper class to see whether things overlap. used in the proxy audit code

    private static class Range
    {
        String nodeName;
        long startPort;
        long endPort;

        Range(String nodeName, long startPort, long endPort)
        {
            assert endPort >= startPort;

            this.nodeName = nodeName;
            this.startPort = startPort;
            this.endPort = endPort;
        }

        private boolean contains(long num)
        {
            // Both ends are included, so [5000,5003] contains 5000 and 5003.
            return num >= startPort && num <= endPort;
        }

        boolean overlaps(Range otherRange)
        {
            // This test is one-sided: it only asks whether either endpoint of the other range lies
            // inside this one. auditRanges calls it in both orders to cover full enclosure.
            return contains(otherRange.startPort) || contains(otherRange.endPort);
        }

        @Override
        public String toString()
        {
            // Used in the overlap error message, for example "[node = n1, ports [5000,5003]]".
            return "[node = " + nodeName + ", ports [" + startPort + "," +
                    endPort + "]]";
        }
    }

    /**
     * Audit the secure communication profile used by this node, cleaning converted keystores before the audit
     * and again if the audit fails.
     * @param version
     * @param nodeCommunication
     * @throws ConfigurationException
     */
    private void auditLoadSecureProfile(Version version, Communication nodeCommunication) throws ConfigurationException
    {
    	// If the first cleanup throws, the catch block also runs and attempts the cleanup a second
    	// time. A cleanup failure inside the catch is only logged, and the audit exception is what
    	// propagates.
    	try {
    		SecureCommunicationSettings.cleanConvertedKeystores(version,nodeCommunication.secureCommunicationProfileName);
    		auditSecureProfile(version, nodeCommunication);
    	} catch (ConfigurationException e) {
    		try {
        		SecureCommunicationSettings.cleanConvertedKeystores(version,nodeCommunication.secureCommunicationProfileName);
    		} catch (ConfigurationException cleanException) {
    			// failing to clean the keystores is only logged
    			logger.info(NodeDeployMessageBundle.WARNING_UNABLE_TO_REMOVE_FILE,e);
    		}
    		// rethrow the original failure
    		throw e;
    	}
    }

    private void auditSecureProfile(Version version, Node node) throws ConfigurationException
    {
        // A null node, for example when the local node is absent from the version, skips the
        // audit.
        if (node != null)
        {
            auditSecureProfile(version,node.communication);
        }
    }

    /**
     * A null or empty profile name means nothing to audit. Otherwise the profile must be
     * referenceable in the registry and its settings must have a non-empty truststore, or
     * ERROR_TRUSTSTORE_NOT_SET is thrown. The distribution audit must also report no problems.
     */
    private void auditSecureProfile(Version version, Communication nodeCommunication) throws ConfigurationException
    {
        if (nodeCommunication != null)
        {
            if (nodeCommunication.secureCommunicationProfileName != null &&
                nodeCommunication.secureCommunicationProfileName.length() != 0)
            {
                String profileName = nodeCommunication.secureCommunicationProfileName;
                SecureCommunicationProfileRegistry.getInstance().checkIsReferenceable(profileName);
                SecurityConfiguration securityConfig = new SecureCommunicationSettings(version, profileName);
                if (securityConfig.truststore != null && securityConfig.truststore.length() != 0)
                {
                    OutParameter<String> output = new OutParameter<String>();
                    DistributionAPI.auditSecurityConfiguration(securityConfig, output);
                    // The distribution audit reports problems as text in the out parameter. An
                    // empty string means success, and any text is embedded in the thrown error.
                    if (output.getValue().length() > 0)
                    {
                        throw new ConfigurationException(MessageFormat.
                            format(NodeDeployMessageBundle.
                                ERROR_DISTRIBUTION_UPDATE_SECURITY, output.getValue()));
                    }
                }
                else
                {
                    throw new ConfigurationException(MessageFormat.
                            format(NodeDeployMessageBundle.
                                ERROR_TRUSTSTORE_NOT_SET, profileName));
                }
            }
        }
    }

    /**
     * Create security configuration (could be null)
     * @param version Version space
     * @param profileName Secure communication profile name
     * @return SecureCommunicationSettings (null if none)
     */
    private SecureCommunicationSettings getSecuritySettings(Version version, String profileName)
    {
        // On failure the problem is logged and an assertion fires. With assertions disabled the
        // method returns null, which callers then pass on as the settings.
        SecureCommunicationSettings settings = null;
        try
        {
            settings = new SecureCommunicationSettings(version, profileName);
        }
        catch (ConfigurationException e)
        {
            // should never get here because audit would have caught the original problem
            String message = MessageFormat.format("Unable to read already audited security profile {0}: {1}", profileName, e.getMessage());
            logger.info(message, e);
            assert false : message;
        }

        return settings;
    }

    /**
     * Create the distribution setup and, if this node is a member of availability zones, the high availability setup.
     */
    void postStartDistributionSetup(Version version, Node node, NodeDeploy deploy) throws ConfigurationException
    {
        // get the execution
        Execution runtimeExecution = Execution.getOrCreate();
        // create the distribution + load secure communication settings
        createDistribution(version, node.communication, deploy.nodes, runtimeExecution);
        // Distribution is created first, and it waits for every configured node before returning.
        // HA is set up only when the local node has memberships, and an HA failure is rethrown as
        // ConfigurationException carrying only the message.
        if (node.availabilityZoneMemberships != null)
        {
            try
            {
                createHA(node.availabilityZoneMemberships, deploy.availabilityZones, deploy.nodes);
            } catch (HighAvailabilityException e)
            {
                throw new ConfigurationException(e.getMessage());
            }
        }
    }

    /**
     * Tear down the proxy discovery and high availability setup.
     **/
    void preStopDistributionTeardown(Version version, NodeDeploy nodeDeploy)
    {
        // Proxy discovery services are withdrawn before the HA zones are torn down.
        deactivateProxyDiscovery(version);
        deactivateHA(version, nodeDeploy);
    }

    /**
     * First expands the proxy patterns and builds one listener entry per interface in the form
     * protocol/TCP-or-SSL:address:port. It then audits and loads the secure profile, applies the
     * listener list and restarts distribution if the list changed. After that it publishes proxy
     * services, waits for all configured nodes and finally applies keep-alive and transaction
     * settings.
     */
    private void createDistribution(Version version, Communication nodeCommunication, com.tibco.ep.dtm.configuration.hocon.parser.Map<Node> nodes, Execution runtimeExecution) throws ConfigurationException
    {
        boolean restart = false;

        HashSet<String> remoteNodes = new HashSet<String>();
        HashSet<String> addedRemoteNodes = new HashSet<String>();

        // Patterns are matched against whole node names. A pattern that fails to compile only
        // warns here, while auditDistribution rejects the same pattern at load time.
        if (nodeCommunication.proxyDiscovery != null && nodeCommunication.proxyDiscovery.remoteNodes != null && nodeCommunication.proxyDiscovery.remoteNodes.length > 0)
        {
            // expand out the regexps
            for (String regexNode : nodeCommunication.proxyDiscovery.remoteNodes)
            {
                try
                {
                    Pattern r = Pattern.compile(regexNode);
                    for (String configuredNode : nodes.keySet())
                    {
                        if (r.matcher(configuredNode).matches())
                        {
                            remoteNodes.add(configuredNode);
                        }
                    }
                } catch (PatternSyntaxException e)
                {
                    // turn this into a warning, but skip adding this node
                    logger.warn(MessageFormat.format(NodeDeployMessageBundle.ERROR_REGEXP, regexNode, e.getDescription()));
                }
            }
        }

        // set up the listener addresses

        String listenerAddressList[] = new String[nodeCommunication.distributionListenerInterfaces.length];
        String flatListenerAddressList = "";
        for (int i = 0; i < nodeCommunication.distributionListenerInterfaces.length; i++)
        {
            String address = nodeCommunication.distributionListenerInterfaces[i].address;
            long port = nodeCommunication.distributionListenerInterfaces[i].dataTransportPort;

            // a configured port needs at least one search port per engine

            if (port != 0 && EngineAPI.getEngines().length - 1 > nodeCommunication.numberSearchPorts)
            {
                throw new ConfigurationException(MessageFormat.format(NodeDeployMessageBundle.ERROR_INSUFFICIENT_SEARCH_PORTS, nodeCommunication.numberSearchPorts, EngineAPI.
                        getEngines().length -1));
            }

            // If the dataTransportPort is not configured (port == 0), reuse the port of a single
            // existing listener address so that the same port is picked again.

            if (port == 0)
            {
                // A zero port reuses the current port only when exactly one listener entry exists
                // and it splits on colons into three parts. For example, "IPv4/TCP:host1:5001"
                // yields 5001, while an IPv6 entry has more colons and is not reused.
                String oldListenerAddress = DistributionAPI.getListenerAddressList();
                if (oldListenerAddress != null && oldListenerAddress.length() > 0 )
                {
                    String oldAddresses[] = oldListenerAddress.split(",");
                    if (oldAddresses.length == 1)
                    {
                        String oldParts[] = oldAddresses[0].split(":");
                        if (oldParts.length == 3)
                        {
                            try
                            {
                                port = Long.parseLong(oldParts[2]);
                            }
                            catch (NumberFormatException e)
                            {
                                // keep port 0, a free port is picked below
                            }
                        }
                    }
                }
            }

            // ServerSocket(0) lets the operating system choose a free port, and try-with-resources
            // closes the socket right away so distribution can bind the port. If opening the
            // socket fails, the fixed port 5557 is used.
            if (port == 0)
            {
                // First try to pick an anonymous port.  If the pick fails use 5557
				try (ServerSocket serverSocket = new ServerSocket(0)) {
                	port = serverSocket.getLocalPort();
				} catch (IOException e) {
					port = 5557;
				}
            }

            // Returns SSL when the node has a secure profile or the interface is marked secure,
            // and TCP otherwise.
            String secure = getDistributionListenerType(nodeCommunication, nodeCommunication.distributionListenerInterfaces[i]);
            String protocol;
            // An "IPoSDP:" prefix selects IPoSDP and is stripped from the address. Any other colon
            // selects IPv6, and otherwise IPv4 is used. For example, "IPoSDP:host1" becomes
            // protocol IPoSDP with address host1.
            if (address.startsWith("IPoSDP:") && address.length() >= 7)
            {
                protocol = "IPoSDP";
                address = address.substring(7);
            }
            else if (address.contains(":"))
            {
                protocol = "IPv6";
            }
            else
            {
                protocol = "IPv4";
            }
            // An entry has the form protocol/type:address:port, for example "IPv4/TCP:host1:5001".
            listenerAddressList[i] = protocol + "/" + secure + ":" + address + ":" + port;
            if (!flatListenerAddressList.isEmpty())
            {
                flatListenerAddressList += ",";
            }
            flatListenerAddressList += protocol + "/" + secure + ":" + address + ":" + port;
        }

        // Load the security
        auditLoadSecureProfile(version, nodeCommunication);

        // modify the distribution addresses

        // If the old and new listener addresses do not
        // match exactly (including listener type), then restart
        // distribution to have the new listener address list
        // take effect.
        String oldListenerAddress = DistributionAPI.getListenerAddressList().replaceAll("IPv4:", "IPv4/TCP:");
        // Both lists are normalized by turning "IPv4:" into "IPv4/TCP:", so an old entry without a
        // listener type equals the same TCP entry. Any other difference, such as order, port or
        // SSL, forces the restart.
        DistributionAPI.setListenerAddressList(listenerAddressList);
        String newListenerAddress = DistributionAPI.getListenerAddressList().replaceAll("IPv4:", "IPv4/TCP:");
        if (!oldListenerAddress.equals(newListenerAddress))
        {
            restart = true;
        }
        // The configured count is narrowed to int.
        DistributionAPI.setNumberSearchPorts((int)nodeCommunication.numberSearchPorts);

        // set up the data transport settings

        DistributionAPI.setTcoNoDelayEnabled(runtimeExecution.dataTransport.tcpNoDelayEnabled);
        DistributionAPI.setMaximumPDUSizeBytes((int) runtimeExecution.dataTransport.maximumPDUSizeBytes);
        DistributionAPI.setNodeActiveTimeoutSeconds((int) runtimeExecution.dataTransport.nodeActiveTimeoutSeconds);

        // Restart distribution in order to make the new listener addresses
        // take effect.
        if (restart)
        {
            // Security settings are applied while distribution is stopped. If the restart reports
            // an error, the old list is put back and distribution is started once more, with that
            // second result not checked, before throwing with the first error text.
            DistributionAPI.stopDistribution();

            // Load the secure profile
            DistributionAPI.setSecurityConfiguration(getSecuritySettings(version,nodeCommunication.secureCommunicationProfileName));
            OutParameter<String> output = new OutParameter<String>();
            DistributionAPI.startDistribution(output);
            if (output.getValue().length() > 0)
            {
                // restore the old listener address list
                DistributionAPI.setListenerAddressList(oldListenerAddress.split(","));
                OutParameter<String> outputRestart = new OutParameter<String>();
                DistributionAPI.startDistribution(outputRestart);
                throw new ConfigurationException(MessageFormat.
                    format(NodeDeployMessageBundle.
                            ERROR_DISTRIBUTION_START, output.getValue()));
            }
        }

        // Enable dynamic discovery
        DistributionAPI.setDynamicDiscoveryEnabled(true);

        // Automatically discover the remote nodes to be used as proxies

        if (nodeCommunication.proxyDiscovery != null && nodeCommunication.proxyDiscovery.remoteNodes != null &&
                nodeCommunication.proxyDiscovery.remoteNodes.length > 0)
        {
            String localNode = System.getProperty("com.kabira.platform.node.name");

            for (String remoteNode : remoteNodes)
            {
                Node thisNode = nodes.get(remoteNode);

                if (thisNode.communication != null && thisNode.communication.administration != null && thisNode.communication.administration.transportPort != 0)
                {
                    if (thisNode.communication.administration.address != null && !thisNode.communication.administration.address.equals("")
                            && !thisNode.communication.administration.address.equals("0.0.0.0"))
                    {
                        // skip adding a node to itself
                        if (remoteNode.equals(localNode))
                        {
                            continue;
                        }
                        String nodeAddress = thisNode.communication.administration.address + ":" + thisNode.communication.administration.transportPort;
                        try
                        {
                            logger.debug("Adding proxy node service " + remoteNode + " node " + nodeAddress);
                            Publish publish = new Publish();

                            // remove to ensure clean add
                            publish.remove(remoteNode);

                            // add/re-add
                            Map<String, String> properties = new HashMap<String, String>();
                            properties.put("proxy", "true");
                            publish.add(remoteNode, "node", Optional.of(nodeAddress), Optional.of(properties));
                            addedRemoteNodes.add(remoteNode);

                            for (DistributionListenerInterface listenerInterface : thisNode.communication.distributionListenerInterfaces)
                            {
                                if (listenerInterface.address != null && !listenerInterface.address.isEmpty())
                                {
                                    if (listenerInterface.dataTransportPort == 0)
                                    {
                                        logger.warn(MessageFormat.format(NodeDeployMessageBundle.ERROR_PROXY_SKIPPED_DATA_PORT, remoteNode));
                                    } else
                                    {
                                        String address = listenerInterface.address;
                                        String secure = getDistributionListenerType(thisNode.communication, listenerInterface);
                                        long port = listenerInterface.dataTransportPort;
                                        String protocol;
                                        if (address.startsWith("IPoSDP:") && address.length() >= 7)
                                        {
                                            protocol = "IPoSDP";
                                            address = address.substring(7);
                                        }
                                        else if (address.contains(":"))
                                        {
                                            protocol = "IPv6";
                                        }
                                        else
                                        {
                                            protocol = "IPv4";
                                        }
                                        String distributionAddress = protocol + "/" + secure + ":" + address + ":" + port;
                                        logger.debug("Adding distribution service for " + remoteNode + " " + distributionAddress);
                                        String serviceName = "distribution." + remoteNode;
                                        publish.remove(serviceName);
                                        // The properties map is reused. Clearing it leaves the
                                        // distribution service with only the proxy flag and the
                                        // location code that PartitionManager computes from the
                                        // node name.
                                        properties.clear();
                                        properties.put("proxy", "true");
										properties.put("location code", PartitionManager.hashLocationAsString(remoteNode));
                                        publish.add(serviceName, "distribution", Optional.of(distributionAddress), Optional.of(properties));
                                    }
                                }
                                else
                                {
                                    logger.warn(MessageFormat.format(NodeDeployMessageBundle.ERROR_PROXY_SKIPPED_DATA_ADDRESS, remoteNode));
                                }
                            }
                        } catch (DiscoveryException e)
                        {
                            logger.warn(MessageFormat.format(NodeDeployMessageBundle.WARNING_PROXY_FAILED, remoteNode, e));
                        }

                    } else
                    {
                        throw new ConfigurationException(MessageFormat.
                            format(NodeDeployMessageBundle.
                                    ERROR_PROXY_SKIPPED_ADMIN_ADDRESS, remoteNode));
                    }
                } else
                {
                    throw new ConfigurationException(MessageFormat.
                            format(NodeDeployMessageBundle.
                                    ERROR_PROXY_SKIPPED_ADMIN_PORT, remoteNode));
                }
            }

            // The record that deactivateProxyDiscovery later reads is written only when at least
            // one node was published. Otherwise an existing record is left unchanged.
            if (addedRemoteNodes.size() > 0)
            {
                ProxyNodes proxyNodes = ProxyNodes.getOrCreate(version);
                proxyNodes.proxyNodes = addedRemoteNodes.toArray(new String[addedRemoteNodes.size()]);
            }
        }

        // now wait for all nodes

        ArrayList<String> waitNodes = new ArrayList<String> ();
        // Every configured node is waited on, including the local node and nodes that are not
        // proxies.
        for (String n : nodes.keySet())
        {
            waitNodes.add(n);
        }
        waitNodes(waitNodes);

        // keep alive settings

        DistributionAPI.setKeepAliveSendIntervalSeconds((int) runtimeExecution.dataTransport.keepAliveSendIntervalSeconds);
        DistributionAPI.setNonResponseTimeoutSeconds((int) runtimeExecution.dataTransport.nonResponseTimeoutSeconds);
        DistributionAPI.setDeferredWritesEnabled(runtimeExecution.dataTransport.deferredWritesEnabled);

        // now set up the transaction settings

        TransactionAPI.setNumberCompletedTransactions((int) runtimeExecution.transaction.numberCompletedTransactions);
        TransactionAPI.setTimeoutSeconds((int) runtimeExecution.transaction.timeoutSeconds);
        TransactionAPI.setMaximumBackoffMilliseconds((int) runtimeExecution.transaction.maximumBackoffMilliseconds);

        logger.debug("Distribution settings updated");
    }

    /**
     * A secure profile on the node makes every one of its interfaces SSL. Without one, each
     * interface's own secure flag decides.
     */
    private String getDistributionListenerType(Communication nodeCommunication,
            DistributionListenerInterface distributionListenerInterface)
    {
        String secure = "TCP";
        if (   nodeCommunication.secureCommunicationProfileName != null
            && nodeCommunication.secureCommunicationProfileName.length() > 0) 
        {
            secure = "SSL";
        }
        else if (distributionListenerInterface.secure)
        {
            secure = "SSL";
        }
        return secure;
    }

    /**
     * Each proxy pattern must compile and match at least one configured node. The ports of the
     * local node and the matched nodes must not overlap on any address, fixed ports need enough
     * search ports, and every proxy node needs usable admin and data addresses. Under K8s
     * discovery, listener addresses and ports must be left unset.
     */
    private void auditDistribution(Communication nodeCommunication, com.tibco.ep.dtm.configuration.hocon.parser.Map<Node> nodes) throws ConfigurationException
    {
        HashSet<String> remoteNodes = new HashSet<String>();

        if (nodeCommunication.proxyDiscovery != null && nodeCommunication.proxyDiscovery.remoteNodes != null && nodeCommunication.proxyDiscovery.remoteNodes.length > 0)
        {
            for (String regexNode : nodeCommunication.proxyDiscovery.remoteNodes)
            {
                boolean matched = false;
                // expand out the regexps
                try
                {
                    Pattern r = Pattern.compile(regexNode);
                    for (String configuredNode : nodes.keySet())
                    {
                        if (r.matcher(configuredNode).matches())
                        {
                            remoteNodes.add(configuredNode);
                            matched = true;
                        }
                    }
                } catch (PatternSyntaxException e)
                {
                    throw new ConfigurationException(MessageFormat.format(
                            NodeDeployMessageBundle.ERROR_REGEXP, regexNode,
                            e.getDescription()));
                }
                if (!matched)
                {
                    throw new ConfigurationException(MessageFormat.format(
                            NodeDeployMessageBundle.ERROR_PROXY_NODE,
                            regexNode));
                }
            }
            // audit that the listener ports of this node and the proxy nodes don't overlap

            OverlapAudit overlapAudit = new OverlapAudit();

            // add self and remote nodes

            String localNode = System.getProperty("com.kabira.platform.node.name");
            // The local node is added once, and a pattern matching the local node does not add it
            // again. Adding it twice would produce identical ranges at different indices, which
            // auditRanges would report as an overlap.
            overlapAudit.addNode(localNode, nodes.get(localNode));

            for (String remoteNode : remoteNodes)
            {
                if (!remoteNode.equals(localNode))
                {
                    overlapAudit.addNode(remoteNode, nodes.get(remoteNode));
                }
            }

            overlapAudit.auditRanges();
        }

        // a configured port needs at least one search port per engine

        for (int i = 0; i < nodeCommunication.distributionListenerInterfaces.length; i++)
        {
            long port = nodeCommunication.distributionListenerInterfaces[i].dataTransportPort;

            if (port != 0 && EngineAPI.getEngines().length - 1 > nodeCommunication.numberSearchPorts)
            {
                throw new ConfigurationException(MessageFormat.format(NodeDeployMessageBundle.ERROR_INSUFFICIENT_SEARCH_PORTS, nodeCommunication.numberSearchPorts, EngineAPI.
                        getEngines().length - 1));
            }
        }

        // Audit proxy nodes for admin and data addresses

        if (nodeCommunication.proxyDiscovery != null && nodeCommunication.proxyDiscovery.remoteNodes != null &&
                nodeCommunication.proxyDiscovery.remoteNodes.length > 0)
        {
            String localNode = System.getProperty("com.kabira.platform.node.name");
            for (String remoteNode : remoteNodes)
            {
                Node thisNode = nodes.get(remoteNode);
                // The admin checks run before the self check, so a local node matched by a pattern
                // must also have a non-zero admin port and a usable admin address.
                if (thisNode.communication != null && thisNode.communication.administration != null && thisNode.communication.administration.transportPort != 0)
                {
                    if (thisNode.communication.administration.address != null && !thisNode.communication.administration.address.equals("")
                            && !thisNode.communication.administration.address.equals("0.0.0.0"))
                    {
                        // Skip checking a node for itself
                        if (remoteNode.equals(localNode))
                        {
                            continue;
                        }
                        // Each interface of a proxy node must have both an address and a non-zero
                        // port. createDistribution only warns about these cases, but here they
                        // fail the load.
                        for (DistributionListenerInterface listenerInterface : thisNode.communication.distributionListenerInterfaces)
                        {
                            if (listenerInterface.address == null || listenerInterface.address.isEmpty())
                            {
                                throw new ConfigurationException(MessageFormat.
                                    format(NodeDeployMessageBundle.
                                            ERROR_PROXY_SKIPPED_DATA_ADDRESS, remoteNode));
                            }
                            if (listenerInterface.dataTransportPort == 0)
                            {
                                throw new ConfigurationException(MessageFormat.
                                    format(NodeDeployMessageBundle.
                                            ERROR_PROXY_SKIPPED_DATA_PORT, remoteNode));
                            }
                        }
                    }
                    else
                    {
                        throw new ConfigurationException(MessageFormat.
                            format(NodeDeployMessageBundle.
                                    ERROR_PROXY_SKIPPED_ADMIN_ADDRESS, remoteNode));
                    }
                }
                else
                {
                    throw new ConfigurationException(MessageFormat.
                        format(NodeDeployMessageBundle.
                                ERROR_PROXY_SKIPPED_ADMIN_PORT, remoteNode));
                }
            }
        }

        // If a K8s discovery is configured validate that the
        // listener address is not configured
        
        if ((whiteBoxK8sAudit || "K8s".equals(System.getProperty("com.tibco.ep.dtm.discovery.type")))
            && nodeCommunication.distributionListenerInterfaces.length != 0)
        {   
            // only distributionListenerInterfaces with port = 0 and address = "" can be used
            for (DistributionListenerInterface distributionListenerInterface : nodeCommunication.distributionListenerInterfaces)
            {                
                // Only interfaces with port 0 and an empty address are accepted under K8s. For
                // example, any non-zero port is rejected.
                if (distributionListenerInterface.dataTransportPort !=0 || distributionListenerInterface.address.length() > 0)
                {   
                    throw new ConfigurationException(
                        NodeDeployMessageBundle.ERROR_DIST_LISTENER_NOT_SUPPORTED);    
                }
            }
        }
    }


    /**
     * Set up the security changes between the deactivating and the activating secure communication profile
     * @param deactivating Deactivating version space
     * @param deactivatingConfig Node deploy in deactivating version
     * @param activating Activating version space
     * @param activatingConfig Node deploy in activating version
     */
    private void updateSecurity(Version deactivating, NodeDeploy deactivatingConfig, Version activating, NodeDeploy activatingConfig)
    {
        // if either secure profile name has a value with a length assume there is something to do
        String oldProfileName = getSecureCommunicationProfileName(deactivatingConfig);
        String newProfileName = getSecureCommunicationProfileName(activatingConfig);
        if (oldProfileName.length() == 0 && newProfileName.length() == 0)
        {
            logger.debug("updateSecurity - default settings used in old/new configurations.  No action required.");
            return;
        }
        SecureCommunicationSettings oldSettings = getSecuritySettings(deactivating, oldProfileName);
        SecureCommunicationSettings newSettings = getSecuritySettings(activating, newProfileName);

        // update the references to the secure communication profiles
        updateSecureCommunicationProfileReferences(deactivatingConfig,activatingConfig);

        // Define a SecureCommunicationTransactionNotifier that will delay security changes until commit
        SecureCommunicationTransactionNotifier transactionNotifier = new SecureCommunicationTransactionNotifier(oldSettings,newSettings);

        NodeStatusNotifier nodeNotifier = NodeStatusNotifier.get();
        if (nodeNotifier != null && (nodeNotifier.isInstallNodeInProgress() || nodeNotifier.isRemoveNodeInProgress()))
        {
            // Don't update Admin Security while installing or removing the node
            transactionNotifier.setUpdateAdminSecurity(false);
        }
    }

    @SuppressWarnings("static-method")
	private String getSecureCommunicationProfileName(NodeDeploy config)
    {
        // Never returns null. The name is "" when the config, the local node, its communication
        // section or the profile name is missing.
        String profileName = "";
        if (config != null)
        {
            Node node = config.nodes.get(System.getProperty("com.kabira.platform.node.name"));
            if (node != null && node.communication != null && node.communication.secureCommunicationProfileName != null)
            {
                profileName = node.communication.secureCommunicationProfileName;
            }
        }
        return profileName;
    }

    /**
     * The deactivating reference is removed before the activating one is added, so keeping the
     * same profile across a replace removes and then re-adds it. Each side is skipped when its
     * config, local node, communication section or profile name is missing or empty.
     */
    private void updateSecureCommunicationProfileReferences(NodeDeploy deactivatingConfig, NodeDeploy activatingConfig)
    {
        String activatingProfileName = getSecureCommunicationProfileName(activatingConfig);
        String deactivatingProfileName = getSecureCommunicationProfileName(deactivatingConfig);
        logger.debug("updateSecureCommunicationProfileReferences: deactivating={}, activating={}",
            deactivatingProfileName, activatingProfileName);

        // remove reference deactivating and add for activating

        if (deactivatingConfig != null)
        {
            Node node = deactivatingConfig.nodes.get(System.getProperty("com.kabira.platform.node.name"));
            if (node != null && node.communication != null)
            {
                Communication communication = node.communication;

                String profileName = communication.secureCommunicationProfileName;
                if (profileName != null && profileName.length() > 0)
                {
                    // The key combines the profile name with the communication's groupId and type,
                    // for example "SecureCommunicationServerProfile p1 in configuration g1, t1 "
                    // with its trailing space.
                    String referenceKey = makeReferencerKey(profileName, communication.groupId, communication.getType());
                    SecureCommunicationProfileRegistry.getInstance().removeReferenceFrom(referenceKey, profileName);
                }
            }
        }

        if (activatingConfig != null)
        {
            Node node = activatingConfig.nodes.get(System.getProperty("com.kabira.platform.node.name"));
            if (node != null && node.communication != null)
            {
                Communication communication = node.communication;

                String profileName = communication.secureCommunicationProfileName;
                if (profileName != null && profileName.length() > 0)
                {
                    String referenceKey = makeReferencerKey(profileName, communication.groupId, communication.getType());
                    SecureCommunicationProfileRegistry.getInstance().addReferenceFrom(referenceKey, communication.getVersion(), profileName);
                }
            }
        }
    }
    
    /**
     * Requires node.communication.administration to be non-null. Service names and realm names are
     * built as parallel arrays in keySet order, so index i of one matches index i of the other,
     * and a null binding gives a null realm. A null admin address or profile name is passed as "".
     */
    private void updateWebServer(Node node)
    {
        Communication communication = node.communication;
        Administration admin = node.communication.administration;

        // the values must not be negative
        assert admin.webMaximumFileCacheTimeMinutes >=0 : admin.webMaximumFileCacheTimeMinutes;
        assert admin.webMaximumFileSizeMegabytes >=0 : admin.webMaximumFileSizeMegabytes;

        String webServices[] = {};
        String webServiceAuthenticationRealmNames[] = {};
        if (admin.webServiceBindings != null)
        {
            webServices = new String[admin.webServiceBindings.size()];
            webServiceAuthenticationRealmNames = new String[admin.webServiceBindings.size()];
            int index = 0;
            for (String key : admin.webServiceBindings.keySet())
            {
                webServices[index] = key;
                // The binding is read twice, and a null binding gives a null realm name rather
                // than an exception.
                webServiceAuthenticationRealmNames[index] = admin.webServiceBindings.get(key) == null ? null : admin.webServiceBindings.get(key).authenticationRealmName;
                index++;
            }
        }
        WebServerDelegate.getWebServerDelegate().updateWebServerByConfigurationNotifier(
            admin.webEnable,
            admin.webPort,
            admin.address == null ? "" : admin.address,
            admin.webRelativeRedirectAllowed,
            admin.webUIEnable,
            admin.webFileSizeHandling,
            admin.webMaximumFileSizeMegabytes,
            admin.webFileCacheTimeHandling,
            admin.webMaximumFileCacheTimeMinutes,
            admin.webIdleConnectionTimeoutMinutes,
            communication.secureCommunicationProfileName == null ? "" : communication.secureCommunicationProfileName,
            webServices,
            webServiceAuthenticationRealmNames
            );

    }

    /**
     * Nothing happens while a node install or removal is in progress. With false nothing is called
     * either, so replaced's reconfigure path relies only on the update of the activating node.
     */
    private void deactivateWebServer(boolean updateWebServer)
    {
        // If we're doing Install or Remove Node, then we skip the updateWebServer actions
        NodeStatusNotifier nodeNotifier = NodeStatusNotifier.get();
        if (nodeNotifier == null || (!nodeNotifier.isInstallNodeInProgress() && !nodeNotifier.isRemoveNodeInProgress()))
        {
            if (updateWebServer)
            {
                WebServerDelegate webServerDelegate = WebServerDelegate.getWebServerDelegate();
                assert webServerDelegate != null;
                webServerDelegate.updateWebServerByConfigurationNotifier();
            }
        }
    }

    /**
     * Set up the web server admin
     * @param deactivatingNodeConfig Node deploy in the deactivating version
     * @param activatingNodeConfig Node deploy in the activating version
     */
    private void updateWebServer(NodeDeploy deactivatingNodeConfig, NodeDeploy activatingNodeConfig)
    {
        Node deactivatingNode = deactivatingNodeConfig.nodes.get(System.getProperty("com.kabira.platform.node.name"));
        Node activatingNode = activatingNodeConfig.nodes.get(System.getProperty("com.kabira.platform.node.name"));

        if (deactivatingNode != null && deactivatingNode.communication != null && deactivatingNode.communication.administration != null)
        {
            if (activatingNode != null && activatingNode.communication != null && activatingNode.communication.administration != null)
            {
                deactivateWebServer(false);
                updateWebServer(activatingNode);
            }
            else
            {
                deactivateWebServer(true);
            }
        }
        else
        {
            if (activatingNode != null && activatingNode.communication != null && activatingNode.communication.administration != null)
            {
                updateWebServer(activatingNode);
            }
        }
    }

    /**
     * Sorts entries by ascending value into a LinkedHashMap whose iteration follows that order.
     * For example, {A=2, B=1, C=3} becomes B, A, C. Collections.sort is stable, so equal ranks
     * keep the input map's iteration order, which for a HashMap is unspecified.
     */
    static <K, V extends Comparable<? super V>> Map<K, V> sortByValue( Map<K, V> map )
    {
        List<Map.Entry<K, V>> list =
            new LinkedList<Map.Entry<K, V>>( map.entrySet() );
        Collections.sort( list, new Comparator<Map.Entry<K, V>>()
        {
            @Override
			public int compare( Map.Entry<K, V> o1, Map.Entry<K, V> o2 )
            {
                return (o1.getValue()).compareTo( o2.getValue() );
            }
        } );

        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list)
        {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /**
     * Waits on all nodes in parallel, with one thread per node, each running
     * PartitionManager.waitForNode inside its own Transaction. A node that times out only logs a
     * warning. The method returns once every thread has finished, and an empty list returns at
     * once.
     */
    private void waitNodes(ArrayList<String> nodes) {
        Thread[] threads = new Thread[nodes.size()];

        int i = 0;
        for (String node : nodes) {
            Thread t = new Thread() {
                @Override
				public void run() {
                    new Transaction("nodedeploy ConfigurationNotifier.waitNodes") {
                            @Override
							protected void run()
                            {
                                try 
                                {
                                    logger.debug("Checking to see if node " + node + " is available");
                                    PartitionManager.waitForNode(node);
                                    logger.debug("Node " + node + " is available");
                                }
                                catch (ResourceUnavailableException e)
                                {
                                    logger.warn(MessageFormat.
                                            format(NodeDeployMessageBundle.
                                                    WARNING_NODE_TIMEOUT, node, e.getMessage()));
                                }
                             }
                          }.execute();
                      }
              };
            t.start();
            threads[i++] = t;
        }

        for (Thread t : threads) {
            try {
                // An interrupt while joining is swallowed and the loop moves on to the next
                // thread, so the method can return before every wait has finished.
                t.join();
            }
            catch (InterruptedException e) {
                // nothing
            }
        }
    }

    /**
     * Loads the class and returns its declared constructor that takes exactly one String
     * parameter, whatever its visibility. Only one constructor can have that signature, so the
     * unspecified order of getDeclaredConstructors does not matter. It returns null when no such
     * constructor exists.
     */
    private static Constructor<?> findRouterConstructor(String className) throws ClassNotFoundException {
        Class<?> cls = Class.forName(className);
        logger.debug("searching for constructor in class {}", cls.getName());

        assert com.tibco.ep.dtm.ha.routing.Router.class.isAssignableFrom(cls) : cls;

        for (Constructor<?> c : cls.getDeclaredConstructors()) {
            logger.debug("examining constructor {} for class {}", c.toGenericString(), cls.getName());
            Class<?>[] params = c.getParameterTypes();
            if (params.length == 1 && params[0].equals(String.class)) {
                return c;
            }
        }
        return null;
    }

    private String makeReferencerKey(String secureCommunicationServerProfileName, String configName,
                                     String configType)
    {
        // MessageFormat fills the three values in order, for example
        // "SecureCommunicationServerProfile p1 in configuration g1, t1 ".
        return MessageFormat.format(
                       "SecureCommunicationServerProfile {0} in configuration {1}, {2} ",
                       secureCommunicationServerProfileName, configName, configType);
    }

    /**
     * Binding a server socket to the port and closing it again shows whether the port is free at
     * this moment. Any IOException, including a failed bind, is reported as an unavailable web
     * port.
     */
    private void auditWebServerPortAvailability(long portNumber) throws ConfigurationException
    {
        try
        {
            ServerSocket serverSocket = new ServerSocket((int)portNumber);
            serverSocket.close();
        }
        catch (IOException e)
        {
           throw new ConfigurationException(MessageFormat.
                format(NodeDeployMessageBundle.
                      ERROR_WEB_PORT_UNAVAILABLE, portNumber));
        }
    }

    /**
     * Only runs when the node has an administration section. A secure profile must be
     * referenceable, no web service may be named "oidc", every bound realm must be referenceable,
     * and all OIDC realms across bindings must share one name, while non-OIDC realms may differ.
     * For example, service a on OIDC realm r1 and service b on OIDC realm r2 fail. A non-zero web
     * port must be free unless the running web server already uses it.
     */
    private void auditWebServerConfiguration(Node node) throws ConfigurationException
    {
        if (node != null && node.communication != null && node.communication.administration != null)
        {
            Communication communication = node.communication;
            Administration admin = node.communication.administration;

            // If SSL/TLS to be used, verify the security config
            if (communication.secureCommunicationProfileName != null && communication.secureCommunicationProfileName.length() !=0)
            {

                // Verify that this profile can be referenced.
                SecureCommunicationProfileRegistry.getInstance().checkIsReferenceable(communication.secureCommunicationProfileName);
            }

            // Verify the web service bindings
            if (admin.webServiceBindings != null)
            {
                Optional<String> configuredOIDCRealm = Optional.empty();
                for (String webServiceName : admin.webServiceBindings.keySet())
                {
                    // The "oidc" keyword may not be used as a web service name
                    if (webServiceName.equals("oidc"))
                    {
                        throw new ConfigurationException(
                                NodeDeployMessageBundle.ERROR_INVALID_OIDC_WS_CONFIGURATION);
                    }

                    // Verify that all OIDC realms are the same
                    if (admin.webServiceBindings.get(webServiceName).authenticationRealmName != null)
                    {
                        String realmName = admin.webServiceBindings.get(webServiceName).authenticationRealmName;

                        // This call will throw an exception if the realm is not configured
                        AuthenticationRealmRegistry.getInstance().checkIsReferenceable(realmName);

                        if (ShiroRealmRegistry.getInstance().getRealm(realmName) instanceof OIDCRealm)
                        {

                            // If we haven't already configured an OIDC Realm, then configure the current value found in the webServiceBinding
                            if (!configuredOIDCRealm.isPresent())
                            {
                                configuredOIDCRealm = Optional.of(realmName);
                            }
                            // If we have already configured an OIDC Realm, then ensure
                            //   the newly found webServiceBinding OIDC realm agrees with already-configured value
                            else if (!configuredOIDCRealm.get().equals(realmName))
                            {
                                throw new ConfigurationException(
                                        NodeDeployMessageBundle.ERROR_MULTI_OIDC_REALM_CONFIGURATION);
                            }

                        }
                    }
                }
            }

            // Verify that incoming Web port value not in use by someone else
            if (admin.webPort != 0)
            {
                WebServerDelegate webServerDelegate = WebServerDelegate.getWebServerDelegate();
                assert webServerDelegate != null;
                int webPortInUse = webServerDelegate.getPortNumber();
                // The port the running web server already holds is not probed, so reactivating
                // with the same port does not fail against its own listener.
                if (webPortInUse != admin.webPort)
                {
                    // Check for availability only if not already in use by web admin
                    auditWebServerPortAvailability(admin.webPort);
                }
            }
        }
    }

}
