/*
 * Tracks, per NodeDeploy, whether distribution has been set up on this node, so setup and teardown
 * through a ConfigurationNotifier each run once. getOrCreate finds or creates the single activator
 * for a NodeDeploy under the unique ByNodeDeploy key, passing the Version as well, while get only
 * looks one up. activate and deactivate set and clear the m_activated flag around the notifier's
 * setup and teardown calls.
 */
package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeDeployDistributionActivator sets up and tears down distribution for a NodeDeploy configuration.
 */
@Key(name="ByNodeDeploy",fields="m_nodeDeploy",unique=true)
@Managed
class NodeDeployDistributionActivator
{
    final static private Logger logger = LoggerFactory.getLogger(NodeDeployDistributionActivator.class);
    private final NodeDeploy m_nodeDeploy;
	private final Version m_version;
    private boolean m_activated;
    private final String m_configName;
    private final String m_configVersionId;

    static NodeDeployDistributionActivator getOrCreate(NodeDeploy nodeDeploy, Version version)
    {
        KeyManager<NodeDeployDistributionActivator> keyManager = new KeyManager<> ();
        KeyQuery<NodeDeployDistributionActivator> keyQuery = keyManager.createKeyQuery(NodeDeployDistributionActivator.class,"ByNodeDeploy");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("m_nodeDeploy",nodeDeploy);
        keyQuery.defineQuery(keyFieldValueList);

        KeyFieldValueList additionalFieldValueList = new KeyFieldValueList();
        additionalFieldValueList.add("m_version",version);
        // The version is supplied as an additional field value, not part of the key, so the lookup
        // matches on the NodeDeploy alone.
        return keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK,additionalFieldValueList);
    }

    static NodeDeployDistributionActivator get(NodeDeploy nodeDeploy)
    {
        KeyManager<NodeDeployDistributionActivator> keyManager = new KeyManager<> ();
        KeyQuery<NodeDeployDistributionActivator> keyQuery = keyManager.createKeyQuery(NodeDeployDistributionActivator.class,"ByNodeDeploy");
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("m_nodeDeploy",nodeDeploy);
        keyQuery.defineQuery(keyFieldValueList);
        // Looks up under a write lock without creating; when no activator exists for this
        // NodeDeploy the result is null, so callers must check it.
        return keyQuery.getSingleResult(LockMode.WRITELOCK);
    }

    NodeDeployDistributionActivator(@KeyField(fieldName="m_nodeDeploy") NodeDeploy nodeDeploy, @KeyField(fieldName="m_version") Version version)
    {
        m_nodeDeploy = nodeDeploy;
        m_version = version;
        m_activated = false;
        // Group and version ids are copied out of the version for toString.
        m_configName = version.groupId;
        m_configVersionId = version.versionId;
    }

    void activate(ConfigurationNotifier configNotifier) throws ConfigurationException
    {   
        logger.debug("activate() called for {}", this);
        
        // check for an already activated configuration
        if (!m_activated)
        {
            // find node
            Node node = m_nodeDeploy.nodes.get(System.getProperty("com.kabira.platform.node.name"));
            // The local node, named by the system property, is expected in the nodes map; this
            // check runs only when assertions are enabled.
            assert(node != null);
            configNotifier.postStartDistributionSetup(m_version, node, m_nodeDeploy);
            // The flag is set only after setup returns, so if postStartDistributionSetup throws, a
            // later activate call tries the setup again.
            m_activated = true;
        }
    }

    protected void deactivate(ConfigurationNotifier configNotifier)
    {
        logger.debug("deactivate() called for {}", this);

        // Teardown runs only for an activated instance and a non-null notifier, yet the flag is
        // cleared in every case, so a second deactivate does nothing.
        if (m_activated && configNotifier != null)
        {
            configNotifier.preStopDistributionTeardown(m_version, m_nodeDeploy);
        }
        m_activated = false;
    }

    @Override
	public String toString()
	{
		return "NodeDeployDistributionActivator [m_configName=" + m_configName + ", m_configVersionId=" + m_configVersionId + ", m_activated=" + m_activated + "]";
	}
}
