/*
 * Checks how a secure communication profile named in a node's communication section is audited at
 * load and applied as a deployment activates. keytool builds real JKS and PKCS12 stores in a
 * temporary directory. The host settings define profiles that are valid or that break in one
 * particular way. Each test then deploys to the shared node and checks the distribution security
 * settings, the administration listener settings, the node properties, the profile registry, and
 * the converted stores under the administration file cache. No test clears the node, so each one
 * starts from the state the previous test left.
 */
package com.tibco.ep.dtm.configuration.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.ktvmadmin.node.CoordinatorCommandExecutor;
import com.kabira.platform.switchadmin.NodeProperties;
import com.kabira.platform.switchadmin.StandInNode;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationService;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.security.SecureCommunicationProfileRegistry;
import com.tibco.ep.dtm.tunable.DistributionAPI;
import com.tibco.ep.dtm.tunable.SecurityConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 10: a secure communication profile's stores, audited at load and applied to distribution,
 * the administration listener and the node properties as the activation commits.
 */
class SecureCommunicationTest
{
    /**
     * The configuration type that Deployments.file writes. It is also one level of the cache path
     * for converted stores and part of registry reference strings.
     */
    private static final String TYPE = "com.tibco.ep.dtm.configuration.node";
    private static StandInNode node;
    /**
     * Temporary directory that holds every key store, trust store and exported certificate made in
     * start.
     */
    private static Path stores;

    private static void keytool(String... arguments) throws Exception
    {
        String[] command = new String[arguments.length + 1];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        // stderr is merged into stdout, and all output is read before waitFor, so the process
        // cannot block on a full pipe. A non-zero exit fails the setup and shows keytool's output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
    }

    /**
     * A key store holding a new key pair and a trust store holding its certificate.
     */
    private static void storePair(String name, String type) throws Exception
    {
        String keys = stores.resolve(name + "-keys").toString();
        String certificate = stores.resolve(name + ".cer").toString();
        keytool("-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name, "-keystore", keys,
            "-storetype", type, "-storepass", "secret", "-keypass", "secret");
        keytool("-exportcert", "-alias", name, "-keystore", keys, "-storepass", "secret", "-file", certificate);
        // The exported certificate goes into a separate "<name>-trust" store of the same type, so
        // each key store has a matching trust store.
        keytool("-importcert", "-noprompt", "-alias", name, "-file", certificate, "-keystore", stores.resolve(name + "-trust").toString(),
            "-storetype", type, "-storepass", "secret");
    }

    private static String profile(String name, String keys, String trust, String type)
    {
        // keys and trust are prefixes of files in stores. A null trust leaves all three trust
        // store keys out of the profile.
        return name + " { keyStore = \"" + stores.resolve(keys + "-keys") + "\", keyStoreType = " + type + ", keyStorePassword = secret"
            + (trust == null ? "" : ", trustStore = \"" + stores.resolve(trust + "-trust") + "\", trustStoreType = " + type + ", trustStorePassword = secret")
            + " }";
    }

    @BeforeAll
    static void start() throws Exception
    {
        stores = Files.createTempDirectory("stores");
        storePair("jks", "JKS");
        storePair("p12", "PKCS12");
        storePair("other", "PKCS12");
        // Unlike the other stores, this key pair's key password differs from its store password.
        // The "keypass" profile below supplies it as keyPassword.
        keytool("-genkeypair", "-alias", "keypass", "-keyalg", "EC", "-dname", "CN=keypass", "-keystore", stores.resolve("keypass-keys").toString(),
            "-storetype", "JKS", "-storepass", "secret", "-keypass", "another");
        // Text that is not a key store, for the profile whose load must fail while reading it.
        Files.writeString(stores.resolve("broken-keys"), "not a store");
        // Profiles defined: jks and p12 use matching stores, distrust pairs p12 keys with the
        // "other" trust store, jksnotrust has no trust store, broken points at the text file,
        // keypass adds the separate key password, and nopass drops the trust store password.
        node = Deployments.start("secureCommunicationProfiles { " + profile("jks", "jks", "jks", "JKS") + ", " + profile("p12", "p12", "p12", "PKCS12")
            + ", " + profile("distrust", "p12", "other", "PKCS12") + ", " + profile("jksnotrust", "jks", null, "JKS")
            + ", " + profile("broken", "broken", "p12", "PKCS12") + ", " + profile("keypass", "keypass", "jks", "JKS").replace(" }", ", keyPassword = another }")
            + ", " + profile("nopass", "jks", "jks", "JKS").replace(", trustStorePassword = secret", "") + " }");
    }

    private static Version deploy(String name, String version, String profile) throws Exception
    {
        // Deploys a configuration in which the local node names the given profile. It returns the
        // version, so a test can deactivate it or check that it is still active.
        return node.deploy(Deployments.file(name, version, "nodes { \"A.test\".communication.secureCommunicationProfileName = " + profile + " }").toFile());
    }

    private static Path converted(String name, String profile, String store)
    {
        // Resolved against the working directory. The version level is always "1", so it only
        // finds stores for first versions.
        return Paths.get("system/administration-file-cache", TYPE, name, "1", profile, store).toAbsolutePath();
    }

    @Test
    void activationAppliesTheProfileAtCommitAndDeactivationDropsItsReference() throws Exception
    {
        Version version = deploy("secure", "1", "jks");
        // A JKS profile is not used directly: distribution points at PKCS12 copies in the file
        // cache.
        assertEquals(converted("secure", "jks", "keystore.p12").toString(), DistributionAPI.getSecurityConfiguration().keystore);
        assertEquals(converted("secure", "jks", "truststore.p12").toString(), DistributionAPI.getSecurityConfiguration().truststore);
        Properties listener = CoordinatorCommandExecutor.getListenerSettings();
        // Each of these listener settings must be present and non-empty once the activation has
        // committed.
        for (String key : new String[] {"keyStorePassword", "trustStore", "trustStorePassword", "requireClientAuthentication", "includedCipherSuites", "includedProtocols"})
        {
            assertFalse(listener.getProperty(key, "").isEmpty(), key);
        }
        assertEquals(converted("secure", "jks", "keystore.p12").toString(), listener.getProperty("keyStore"));
        assertEquals("jks", NodeProperties.getValue("NodeSecureCommunicationProfile"));
        // No file beginning with "secprops" may be left in the file cache after the activation.
        try (Stream<Path> files = Files.list(Paths.get("system/administration-file-cache")))
        {
            assertTrue(files.noneMatch(file -> file.getFileName().toString().startsWith("secprops")));
        }
        // The registry records the use as a server profile reference naming the profile, the
        // configuration and its type.
        String reference = "SecureCommunicationServerProfile jks in configuration secure, " + TYPE + " ";
        assertTrue(SecureCommunicationProfileRegistry.getInstance().getReferencesTo("jks").contains(reference));

        ConfigurationService.deactivate(version);
        assertFalse(SecureCommunicationProfileRegistry.getInstance().getReferencesTo("jks").contains(reference));
    }

    @Test
    void jksStoresAreCopiedToOwnerOnlyPkcs12AndPkcs12StoresUsedWhereTheyAre() throws Exception
    {
        deploy("copies", "1", "jks");
        for (String store : new String[] {"keystore.p12", "truststore.p12"})
        {
            // The converted stores are readable and writable only by their owner, and each opens
            // as PKCS12 with the profile's password.
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(converted("copies", "jks", store))));
            assertTrue(SecurityConfiguration.open(converted("copies", "jks", store).toString(), "PKCS12", "secret").size() > 0);
        }
        deploy("inplace", "1", "p12");
        // A PKCS12 profile is used from its own path, so no copy is made under the cache.
        assertEquals(stores.resolve("p12-keys").toString(), DistributionAPI.getSecurityConfiguration().keystore);
        assertFalse(Files.exists(converted("inplace", "p12", "keystore.p12")));
        deploy("keypass", "1", "keypass");
        SecurityConfiguration distribution = DistributionAPI.getSecurityConfiguration();
        // The key from the "keypass" store is expected to open with the store password, meaning
        // the converted store protects it with that password instead of "another".
        assertNotNull(SecurityConfiguration.open(distribution.keystore, "PKCS12", distribution.keystorePassword).getKey("keypass", distribution.keystorePassword.toCharArray()));
    }

    @Test
    void loadRejectsProfilesWithoutTrustStoreUnknownOrUnreadable() throws Exception
    {
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> deploy("notrust", "1", "jksnotrust"));
        assertEquals(MessageFormat.format(NodeDeployMessageBundle.ERROR_TRUSTSTORE_NOT_SET, "jksnotrust"), e.getMessage());
        // The audit fails before any conversion, so no converted key store exists.
        assertFalse(Files.exists(converted("notrust", "jksnotrust", "keystore.p12")));

        e = assertThrows(ConfigurationException.class, () -> deploy("unknown", "1", "nope"));
        assertTrue(e.getMessage().contains("nope"), e.getMessage());
        e = assertThrows(ConfigurationException.class, () -> deploy("broken", "1", "broken"));
        assertEquals("Failure reading the secure communication server profile broken", e.getMessage());
        e = assertThrows(ConfigurationException.class, () -> deploy("nopass", "1", "nopass"));
        // The nopass profile fails on its trust store, which has no password to open it with for
        // conversion, and no converted key store is left behind.
        assertEquals("No store password to convert " + stores.resolve("jks-trust") + " to PKCS12", e.getMessage());
        assertFalse(Files.exists(converted("nopass", "nopass", "keystore.p12")));
    }

    @Test
    void aFailedAdministrationUpdatePutsDistributionBackAndFailsTheActivation() throws Exception
    {
        Version first = deploy("distrusted", "1", "distrust");
        // Version 2 switches to the p12 profile, but the administration listener update fails, so
        // the whole activation fails.
        ConfigurationException e = assertThrows(ConfigurationException.class, () -> deploy("distrusted", "2", "p12"));
        assertTrue(e.getMessage().startsWith("Unable to update administrator listener security settings"), e.getMessage());
        // Distribution is put back on version 1's trust store, and version 1 stays active.
        assertEquals(stores.resolve("other-trust").toString(), DistributionAPI.getSecurityConfiguration().truststore);
        assertTrue(ConfigurationService.isActive(first));
    }

    @Test
    void duringInstallOnlyDistributionIsUpdated() throws Exception
    {
        // Records the node property and the listener settings object before the install, so both
        // can be compared afterwards.
        String profile = NodeProperties.getValue("NodeSecureCommunicationProfile");
        Properties listener = CoordinatorCommandExecutor.getListenerSettings();
        node.install(Deployments.file("installed", "1", "nodes { \"A.test\".communication.secureCommunicationProfileName = p12 }").toFile());
        assertEquals(stores.resolve("p12-trust").toString(), DistributionAPI.getSecurityConfiguration().truststore);
        assertEquals(profile, NodeProperties.getValue("NodeSecureCommunicationProfile"));
        // Identity, not equality: the install must not have replaced the listener settings object,
        // while distribution does pick up the p12 trust store.
        assertTrue(listener == CoordinatorCommandExecutor.getListenerSettings());
    }
}
