/*
 * Applies a change of secure communication settings as part of a transaction, at prepare time. The
 * constructor copies the old and new settings into final fields, and the getters rebuild settings
 * objects from them. onPrepare first pushes the new settings to the distribution layer. Unless
 * turned off, it then writes a temporary properties file from the new settings and updates the
 * administration listener, connecting with the old keystore and truststore. If that fails, it
 * rolls the distribution layer back to the old settings; on success it records the new profile
 * name as a node property.
 */
package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.OutParameter;
import com.kabira.platform.ktvmadmin.node.CoordinatorCommandExecutor;
import com.kabira.platform.swbuiltin.TransactionNotifier;
import com.kabira.platform.switchadmin.NodeProperties;
import com.tibco.ep.dtm.tunable.DistributionAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TransactionNotifier that applies the new security settings when the
 * transaction is prepared.
 */
class SecureCommunicationTransactionNotifier extends TransactionNotifier {

    /**
     * Log output from this class appears under the ConfigurationNotifier logger category, not
     * under this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationNotifier.class);

    /**
     * Snapshot of the settings being replaced; every field is null or false when no old
     * configuration existed.
     */
    private final boolean m_oldConfigurationExists;
    private final String m_oldProfileName;
    private final String m_oldKeystore;
    private final String m_oldKeystorePassword;
    private final String m_oldTruststore;
    private final String m_oldTruststorePassword;
    private final String m_oldCipherList[];
    private final String m_oldProtocolVersionList[];
    private final boolean m_oldRequireClientAuthentication;

    /**
     * Snapshot of the settings being applied, cleared the same way when no new configuration
     * exists.
     */
    private final boolean m_newConfigurationExists;
    private final String m_newProfileName;
    private final String m_newKeystore;
    private final String m_newKeystorePassword;
    private final String m_newTruststore;
    private final String m_newTruststorePassword;
    private final String m_newCipherList[];
    private final String m_newProtocolVersionList[];
    private final boolean m_newRequireClientAuthentication;

    SecureCommunicationTransactionNotifier(SecureCommunicationSettings oldSettings,
            SecureCommunicationSettings newSettings) {
        // When configurationExists is false, the other values on the input are ignored, so a
        // settings object with stale values but no configuration is stored as all null and false.
        m_oldConfigurationExists = oldSettings.configurationExists;
        if (oldSettings.configurationExists) {
            m_oldProfileName = oldSettings.profileName;
            m_oldKeystore = oldSettings.keystore;
            m_oldKeystorePassword = oldSettings.keystorePassword;
            m_oldTruststore = oldSettings.truststore;
            m_oldTruststorePassword = oldSettings.truststorePassword;
            m_oldCipherList = oldSettings.cipherList;
            m_oldProtocolVersionList = oldSettings.protocolVersionList;
            m_oldRequireClientAuthentication = oldSettings.requiresClientAuthentication;
        } else {
            m_oldProfileName = null;
            m_oldKeystore = null;
            m_oldKeystorePassword = null;
            m_oldTruststore = null;
            m_oldTruststorePassword = null;
            m_oldCipherList = null;
            m_oldProtocolVersionList = null;
            m_oldRequireClientAuthentication = false;
        }

        m_newConfigurationExists = newSettings.configurationExists;
        if (newSettings.configurationExists) {
            m_newProfileName = newSettings.profileName;
            m_newKeystore = newSettings.keystore;
            m_newKeystorePassword = newSettings.keystorePassword;
            m_newTruststore = newSettings.truststore;
            m_newTruststorePassword = newSettings.truststorePassword;
            m_newCipherList = newSettings.cipherList;
            m_newProtocolVersionList = newSettings.protocolVersionList;
            m_newRequireClientAuthentication = newSettings.requiresClientAuthentication;
        } else {
            m_newProfileName = null;
            m_newKeystore = null;
            m_newKeystorePassword = null;
            m_newTruststore = null;
            m_newTruststorePassword = null;
            m_newCipherList = null;
            m_newProtocolVersionList = null;
            m_newRequireClientAuthentication = false;
        }
    }

    /**
     * Builds a new settings object on each call; the constructor takes the client-authentication
     * flag before the cipher and protocol lists.
     */
    SecureCommunicationSettings getOldSettings() {
        return new SecureCommunicationSettings(m_oldConfigurationExists, m_oldProfileName, m_oldKeystore,
                m_oldKeystorePassword, m_oldTruststore, m_oldTruststorePassword, m_oldRequireClientAuthentication,
                m_oldCipherList, m_oldProtocolVersionList);
    }

    SecureCommunicationSettings getNewSettings() {
        return new SecureCommunicationSettings(m_newConfigurationExists, m_newProfileName, m_newKeystore,
                m_newKeystorePassword, m_newTruststore, m_newTruststorePassword, m_newRequireClientAuthentication,
                m_newCipherList, m_newProtocolVersionList);
    }

    /**
     * Passing false makes onPrepare stop after the distribution update, skipping the properties
     * file, the listener update and the profile node property.
     */
    void setUpdateAdminSecurity(boolean value) {
        m_updateAdminSecurity = value;
    }

    /**
     * Passing false skips only the listener update call; output then stays empty, so onPrepare
     * treats the listener update as successful and still records the profile name.
     */
    void whiteboxSetExecuteUpdateSecurity(boolean value) {
        m_whiteBoxExecuteUpdateSecurity = value;
    }

    @Override
    public void onPrepare() {
        SecureCommunicationSettings oldSettings = getOldSettings();
        SecureCommunicationSettings newSettings = getNewSettings();

        Path propertiesFile = null;

        try {
            // Send the new settings to all the nodes.
            OutParameter<String> output = new OutParameter<>();
            // Errors come back as text in output, not as an exception; any non-empty text fails
            // the prepare before the listener is touched.
            DistributionAPI.updateSecurity(newSettings, output);
            if (output.getValue().length() > 0) {
                throw new RuntimeException(
                        MessageFormat.format(NodeDeployMessageBundle.ERROR_DISTRIBUTION_UPDATE_SECURITY,
                                output.getValue()));
            }

            // Returning here leaves NodeSecureCommunicationProfile unchanged, even though the
            // distribution layer already has the new settings.
            if (!m_updateAdminSecurity) {
                return;
            }

            // Create a properties file with the new security settings.
            propertiesFile = newSettings.createPropertiesFile();

            // Update the administration interface with the new security
            // settings, connecting with the old ones.
            CoordinatorCommandExecutor executor = new CoordinatorCommandExecutor();
            // The executor connects using the credentials currently in force, since the listener
            // still runs with the old settings until this update completes.
            if (oldSettings.configurationExists && oldSettings.keystore != null) {
                executor.setKeystore(oldSettings.keystore, oldSettings.keystorePassword);
            }
            if (oldSettings.configurationExists && oldSettings.truststore != null) {
                executor.setTruststore(oldSettings.truststore, oldSettings.truststorePassword);
            }
            // Clears output, so the check below reflects only the listener update.
            output.setValue("");
            if (m_whiteBoxExecuteUpdateSecurity) {
                executor.updateSecurity(propertiesFile.toString(), output);
            }
            // The error text is saved before the rollback call, because that call writes its own
            // result into the same output object.
            if (output.getValue().length() > 0) {
                String errorMessage = output.getValue();

                // Reset the distribution security settings to the old settings.
                DistributionAPI.updateSecurity(oldSettings, output);

                throw new RuntimeException("Unable to update administrator listener security settings: " + errorMessage);
            }

            // Reached only after both the distribution and listener updates succeed; the value is
            // null when the new settings have no configuration.
            NodeProperties.setValue("NodeSecureCommunicationProfile", m_newProfileName);
        } catch (IOException e) {
            // An IOException from writing the properties file or from the listener update is
            // wrapped, so callers see only RuntimeException; no distribution rollback happens on
            // this path.
            throw new RuntimeException("Unable to update administrator listener security settings: " + e.getMessage(),
                    e);
        } finally {
            // Delete the properties file.
            if (propertiesFile != null) {
                try {
                    // Runs on success, early return and failure, so the temporary file holding
                    // keystore passwords does not outlive the prepare step.
                    Files.deleteIfExists(propertiesFile);
                } catch (IOException e) {
                    // A failed delete is only logged, so cleanup never hides the outcome of the
                    // update.
                    logger.info("Unable to remove temporary file {}", propertiesFile.toString());
                }
            }
        }
    }

    // Whether the administration listener security is updated
    private boolean m_updateAdminSecurity = true;

    // Similar to m_updateAdminSecurity but now for the whitebox test
    private boolean m_whiteBoxExecuteUpdateSecurity = true;
}
