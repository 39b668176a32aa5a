/*
 * Keeps a single managed notifier, keyed by this class's package name, that reacts to the
 * platform's application configuration lifecycle callbacks. On activation it activates every
 * DataDistributionPolicy and then every NodeDeployDistributionActivator. It stops at the first
 * failure and returns 1 with that failure's message. On termination it deactivates the activators
 * before the policies. The install and terminate callbacks set two flags, so other code can ask
 * whether a node install or removal is under way.
 */
package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.OutParameter;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.runtime.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

/**
 * The unique ByName key on m_name lets getOrCreate and get find the same shared instance, because
 * both query with the same constant package name.
 */
@Key(name = "ByName", fields = { "m_name" }, unique = true)
class NodeStatusNotifier extends com.kabira.platform.switchadmin.NodeStatusNotifier {

	// Looks up the instance whose m_name is this class's package name and creates it when it is
	// absent. For a newly created object, setValues fills m_engineName from the engine name system
	// property.
	static NodeStatusNotifier getOrCreate() {
		KeyManager<NodeStatusNotifier> km = new KeyManager<>();
		KeyQuery<NodeStatusNotifier> keyQuery = km.createKeyQuery(NodeStatusNotifier.class, "ByName");
		KeyFieldValueList keyValues = new KeyFieldValueList();
		keyValues.add("m_name", NodeStatusNotifier.class.getPackage().getName());
		keyQuery.defineQuery(keyValues);
		KeyFieldValueList setValues = new KeyFieldValueList();
		setValues.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
		return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, setValues);
	}

	// Uses the same key query as getOrCreate but never creates an object; exists() treats a null
	// result as absent.
	static NodeStatusNotifier get() {
		KeyManager<NodeStatusNotifier> km = new KeyManager<>();
		KeyQuery<NodeStatusNotifier> keyQuery = km.createKeyQuery(NodeStatusNotifier.class, "ByName");
		KeyFieldValueList keyValues = new KeyFieldValueList();
		keyValues.add("m_name", NodeStatusNotifier.class.getPackage().getName());
		keyQuery.defineQuery(keyValues);
		return keyQuery.getSingleResult(LockMode.NOLOCK);
	}

	// The key query calls this with the key value when it creates the object. The engine name is
	// read from the same system property that getOrCreate passes, so both sources agree.
	NodeStatusNotifier(@KeyField(fieldName = "m_name") String name) {
		m_name = name;
		m_engineName = System.getProperty("com.kabira.platform.engine.name");
		m_installNodeInProgress = false;
		m_removeNodeInProgress = false;
	}

	static boolean exists() {
		return NodeStatusNotifier.get() != null;
	}
	
	boolean isInstallNodeInProgress() {
		return m_installNodeInProgress;
	}
	
	boolean isRemoveNodeInProgress() {
		return m_removeNodeInProgress;
	}
	
	void setRemoveNodeInProgress(boolean value) {
		m_removeNodeInProgress = value;
	}
	
	@Override
	protected int applicationStarted(OutParameter<String> errorMessage) {
		return 0;
	}

	@Override
	protected void preApplicationConfigurationTerminate() {
		
	}

	// The message is cleared first, so a successful return of 0 carries an empty string. All
	// policies are activated before any activator. The first exception ends the method with 1, and
	// objects later in either extent stay unactivated.
	@Override
	protected int preApplicationConfigurationActivate(OutParameter<String> errorMessage) {
		errorMessage.setValue("");
			
		for(DataDistributionPolicy ddp: ManagedObject.extent(DataDistributionPolicy.class)) {
			try {
				ddp.activate();
			} catch (HighAvailabilityException e) {
				errorMessage.setValue(e.getMessage());
				return 1;
			}
		}

		// The one ConfigurationNotifier fetched here is passed to every activator.
		ConfigurationNotifier configNotifier = ConfigurationNotifier.get();
		for(NodeDeployDistributionActivator distributionActivator: ManagedObject.extent(NodeDeployDistributionActivator.class)) {
			try {
				distributionActivator.activate(configNotifier);
			} catch (ConfigurationException e) {
				errorMessage.setValue(e.getMessage());
				return 1;
			}
		}
	
		return 0;
	}

	// Undoes activation in the opposite group order, activators first and then policies. No
	// failure path exists here, so the result is 0 in every case.
	@Override
	protected int postApplicationConfigurationTerminate(OutParameter<String> errorMessage) {
		errorMessage.setValue("");
		
		ConfigurationNotifier configNotifier = ConfigurationNotifier.get();
		for(NodeDeployDistributionActivator distributionActivator: ManagedObject.extent(NodeDeployDistributionActivator.class)) {
			distributionActivator.deactivate(configNotifier);
		}

		for(DataDistributionPolicy ddp: ManagedObject.extent(DataDistributionPolicy.class)) {
			ddp.deactivate();
		}

		return 0;
	}
	
	// Starting an install clears the removal flag, so this path never leaves both flags set.
	@Override
	protected void preApplicationInstallConfigurationActivate() {	
		m_installNodeInProgress = true;
		m_removeNodeInProgress = false;
	}

	@Override
	protected void postApplicationInstallConfigurationActivate() {
		m_installNodeInProgress = false;
	}

	// Starting a removal clears the install flag, mirroring the install callback.
	@Override
	protected void preApplicationInstallConfigurationTerminate() {
		m_removeNodeInProgress = true;
		m_installNodeInProgress = false;
	}

	@Override
	protected void postApplicationInstallConfigurationTerminate() {
		m_removeNodeInProgress = false;
	}

	@Override
	protected String getEngineName() {
		return m_engineName;
	}

	private final String m_name;
	private final String m_engineName;
	private boolean m_installNodeInProgress = false;
	private boolean m_removeNodeInProgress = false;

}
