/*
 * Turns a named secure communication server profile into runtime security settings and can write
 * them out as a properties file. The version-and-profile constructor reads the profile from the
 * registry and takes cipher suites and protocols from an SSL context built from that profile. It
 * also converts any key store or trust store that is not PKCS12 into a cached PKCS12 copy under
 * system/administration-file-cache, reusing a copy that already exists. Each copy is made readable
 * and writable by its owner only. cleanConvertedKeystores deletes the cached copies, and
 * createPropertiesFile renders the fields as key=value lines in a temporary file.
 */
package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.tunable.SecurityConfiguration;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationContextFactory;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SecureCommunicationSettings extends SecurityConfiguration {
	private static final Logger logger = LoggerFactory.getLogger(SecureCommunicationSettings.class);

	/**
	 * PKCS12 is both the target format of conversion and the test for stores that need none.
	 */
	final static String PKCS12 = "PKCS12";
	final static String GENERATED_KEYSTORE_NAME = "keystore.p12";
	final static String GENERATED_TRUSTSTORE_NAME = "truststore.p12";

	/**
	 * Deletes both cached copies for this version and profile. A null or empty profile name does
	 * nothing, a file that is already gone is not an error, and an I/O failure is wrapped in
	 * ConfigurationException.
	 */
	static void cleanConvertedKeystores(Version version, String profileName) throws ConfigurationException {
		if (profileName != null && profileName.length() > 0) {
			try {
				String configType = version.groupKindId;
				String configName = version.groupId;
				String configVersion = version.versionId;

				Path keystore = getConvertedKeystorePath(configType, configName, configVersion, profileName);
				boolean deleted = Files.deleteIfExists(keystore);
				logger.debug("cleanConvertedKeystores deleteIfExists {}={}",keystore.toString(),deleted);

				Path truststore = getConvertedTruststorePath(configType, configName, configVersion, profileName);
				deleted=Files.deleteIfExists(truststore);
				logger.debug("cleanConvertedKeystores deleteIfExists {}={}",truststore.toString(),deleted);
			} catch (IOException e) {
				throw new ConfigurationException(e);
			}
		}
	}

	/**
	 * The path is relative to the working directory and built from the version's group kind, group
	 * and version plus the profile. For example, kind K, group G, version 1 and profile p give
	 * system/administration-file-cache/K/G/1/p/keystore.p12.
	 */
	static Path getConvertedKeystorePath(String configType, String configName, String configVersion, String profileName) {
		return Paths.get("system/administration-file-cache", configType, configName, configVersion, profileName,
				GENERATED_KEYSTORE_NAME);
	}

	/**
	 * Same layout as the keystore path but ending in truststore.p12, so both copies share one
	 * directory per profile.
	 */
	static Path getConvertedTruststorePath(String configType, String configName, String configVersion, String profileName) {
		return Paths.get("system/administration-file-cache", configType, configName, configVersion, profileName,
				GENERATED_TRUSTSTORE_NAME);
	}
	
	/**
	 * Only the exact string PKCS12 matches; any other type, including lower case or null, leads to
	 * conversion.
	 */
	private static boolean openSSLKeystoreType(String keystoreType) {

		return PKCS12.equals(keystoreType);
	}
 
	SecureCommunicationSettings(Version version, String secureCommunicationProfileName) throws ConfigurationException {
		// With no profile name, configurationExists is false and profileName stays null, so
		// createPropertiesFile writes every key with an empty value.
		if (secureCommunicationProfileName == null || secureCommunicationProfileName.length() == 0) {
			configurationExists = false;
		} else {
			SecureCommunicationServerConfig profile = null;
			SSLContext sslContext = null;
			SSLParameters sslParams = null;
			try {
				SecureCommunicationConfigRegistry registry = SecureCommunicationConfigRegistry.getInstance();
				profile = registry.getServerConfig(secureCommunicationProfileName);
				assert (profile != null);

				// The SSL context is built here only to read its default cipher suites and
				// protocols, which become cipherList and protocolVersionList.
				sslContext = SecureCommunicationContextFactory.createSSLContext(profile);
				sslParams = sslContext.getDefaultSSLParameters();
			} catch (SecurityRuntimeException | UnsupportedOperationException e) {
				throw new ConfigurationException("Failure reading the secure communication server profile "
						+ secureCommunicationProfileName, e);
			}

			String configType = version.groupKindId;
			String configName = version.groupId;
			String configVersion = version.versionId;

			String keystore = profile.getKeyStore();
			// A store is converted only when a path is given and its type is not PKCS12. A PKCS12
			// store is used in place at its configured path.
			if (keystore != null && keystore.length() > 0 && !openSSLKeystoreType(profile.getKeyStoreType())) {
				Path newKeystore = getConvertedKeystorePath(configType, configName, configVersion,
						secureCommunicationProfileName);
				// An existing copy is reused without being compared with its source, so a changed
				// source store is picked up only after cleanConvertedKeystores removes the copy.
				if (!newKeystore.toFile().exists()) {
					String keyPassword = profile.getKeyPassword();
					// With no separate key password, the store password is used to read the
					// private key entry.
					if (keyPassword == null || keyPassword.length() == 0) {
						keyPassword = profile.getKeyStorePassword();
					}
					convertStore(profile.getKeyStore(), profile.getKeyStoreType(), profile.getKeyStorePassword(), keyPassword, newKeystore);
				}
				// The absolute path of the copy replaces the configured path, whether the copy was
				// just written or was already present.
				keystore = newKeystore.toFile().getAbsolutePath();
			}
			
			String truststore = profile.getTrustStore();
			if (truststore != null && truststore.length() > 0 && !openSSLKeystoreType(profile.getTrustStoreType())) {
				Path newTruststore = getConvertedTruststorePath(configType, configName, configVersion,
						secureCommunicationProfileName);
				if (!newTruststore.toFile().exists()) {
					convertStore(profile.getTrustStore(), profile.getTrustStoreType(), profile.getTrustStorePassword(), null, newTruststore);
				}
				truststore = newTruststore.toFile().getAbsolutePath();
			}
			
			// Passwords are passed on unchanged, because convertStore protects each copy with the
			// same store password as its source.
			initialize(true, secureCommunicationProfileName, keystore, profile.getKeyStorePassword(),
					truststore,profile.getTrustStorePassword(),
					profile.isRequireClientAuthentication(),
					sslParams.getCipherSuites(), sslParams.getProtocols());
		}
	}

	/**
	 * Builds settings directly from the given values, without touching the registry or any files.
	 */
	SecureCommunicationSettings(boolean configurationExists, String profileName, String keystore,
			String keystorePassword, String truststore, String truststorePassword, boolean requiresClientAuthentication,
			String[] cipherList, String[] protocolVersionList) {
		initialize(configurationExists, profileName, keystore, keystorePassword, truststore, truststorePassword, requiresClientAuthentication,
				cipherList, protocolVersionList);
	}

	private void initialize(boolean configurationExists, String profileName, String keystore, String keystorePassword,
			String truststore, String truststorePassword, boolean requiresClientAuthentication, String[] cipherList,
			String[] protocolVersionList) {
		this.profileName = profileName;
		this.configurationExists = configurationExists;
		this.keystore = keystore;
		this.keystorePassword = keystorePassword;
		this.truststore = truststore;
		this.truststorePassword = truststorePassword;
		this.requiresClientAuthentication = requiresClientAuthentication;
		// A null cipher or protocol list keeps the field's existing value instead of overwriting
		// it.
		if (cipherList != null) {
			this.cipherList = cipherList;
		}
		if (protocolVersionList != null) {
			this.protocolVersionList = protocolVersionList;
		}
	}

	/**
	 * Writes a PKCS12 copy of the store at storePath to newStorePath, protected with
	 * storePassword; a null storePassword is reported as a ConfigurationException. On any I/O or
	 * security failure the partial output is deleted and the error is wrapped.
	 */
	static void convertStore(String storePath, String storeType, String storePassword, String keyPassword,
			Path newStorePath) throws ConfigurationException {
		if (storePassword == null) {
			throw new ConfigurationException("No store password to convert " + storePath + " to " + PKCS12);
		}
		try (FileInputStream fis = new FileInputStream(storePath)) {
			/*
			 * Only the first private key entry is copied into the PKCS#12 store;
			 * later key entries are skipped. Other entries are copied unprotected.
			 */
			boolean keyEntrySeen = false;

			// The target store starts empty because it is loaded from no stream.
			KeyStore p12 = KeyStore.getInstance(PKCS12);
			p12.load(null, storePassword.toCharArray());

			// The source is opened with its own type and the store password. A wrong type or
			// password raises an IOException or GeneralSecurityException, which the cleanup below
			// handles.
			KeyStore ks = KeyStore.getInstance(storeType);
			ks.load(fis, storePassword.toCharArray());
			Enumeration<String> aliasList = ks.aliases();
			while (aliasList.hasMoreElements()) {
				String alias = aliasList.nextElement();
				if (ks.isKeyEntry(alias)) {
					if (keyEntrySeen) {
						continue;
					}
					keyEntrySeen = true;
					// The key password reads the entry from the source, and the store password
					// protects it in the PKCS12 copy, since consumers only get the store password.
					KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(keyPassword.toCharArray());
					KeyStore.Entry entry = ks.getEntry(alias, protParam);
					p12.setEntry(alias, entry, new KeyStore.PasswordProtection(storePassword.toCharArray()));
				} else {
					KeyStore.Entry entry = ks.getEntry(alias, null);
					p12.setEntry(alias, entry, null);
				}
			}

			// Parent directories are created first. The result of mkdirs is ignored, so a failure
			// appears when the output stream is opened.
			Path newStoreDirectory = newStorePath.toAbsolutePath().getParent();
			newStoreDirectory.toFile().mkdirs();
			try (OutputStream stream = new FileOutputStream(newStorePath.toFile())) {
				p12.store(stream, storePassword.toCharArray());
			}
			// Permissions are narrowed only after the file is written and closed.
			setFilePermissions(newStorePath);
		} catch (IOException | GeneralSecurityException e) {
			// A failure to delete is swallowed, so the original error is the one reported.
			try {
				Files.deleteIfExists(newStorePath);
			} catch (IOException e1) {
			}
			throw new ConfigurationException(e);
		}
	}

	/**
	 * POSIX permissions are used when the file system offers that view; otherwise the ACL view is
	 * used.
	 */
	private static void setFilePermissions(Path datafile) throws IOException {
		if (Files.getFileAttributeView(datafile, PosixFileAttributeView.class) != null) {
			setFilePermissionsPosix(datafile);
		} else {
			setFilePermissionsAcl(datafile);
		}
	}

	/**
	 * Leaves only owner read and write, which is mode 600, and removes all group and other access.
	 */
	private static void setFilePermissionsPosix(Path datafile) throws IOException {
		assert File.separatorChar == '/' : "attempting to set POSIX file attributes on non-UNIX system";
		Set<PosixFilePermission> perms = new HashSet<>();
		perms.add(PosixFilePermission.OWNER_READ);
		perms.add(PosixFilePermission.OWNER_WRITE);
		Files.setPosixFilePermissions(datafile, perms);
	}

	/**
	 * Replaces the whole ACL with a single ALLOW entry for the file's owner, so every other
	 * principal loses access. The granted set covers reading, writing, ACL changes and deletion,
	 * but not execute.
	 */
	private static void setFilePermissionsAcl(Path datafile) throws IOException {
		assert File.separatorChar == '\\' : "attempting to set ACL-based file attributes on non-Windows system";
		FileOwnerAttributeView ownerView = Files.getFileAttributeView(datafile, FileOwnerAttributeView.class);
		assert ownerView != null;
		AclFileAttributeView aclView = Files.getFileAttributeView(datafile, AclFileAttributeView.class);
		assert aclView != null;
		Set<AclEntryPermission> permissions = EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_NAMED_ATTRS,
				AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_ACL, AclEntryPermission.SYNCHRONIZE,
				AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.WRITE_ATTRIBUTES,
				AclEntryPermission.WRITE_ACL, AclEntryPermission.DELETE);

		AclEntry.Builder builder = AclEntry.newBuilder();
		builder.setPrincipal(ownerView.getOwner());
		builder.setType(AclEntryType.ALLOW);
		builder.setPermissions(permissions);
		AclEntry ownerEntry = builder.build();
		List<AclEntry> ownerOnly = new ArrayList<>();
		ownerOnly.add(ownerEntry);
		aclView.setAcl(ownerOnly);
	}

	/**
	 * Writes one key=value line per setting in a fixed order. Every value except name is empty
	 * when configurationExists is false, and a null field also gives an empty value. Lists are
	 * joined with commas: for example, protocols TLSv1.2 and TLSv1.3 become
	 * includedProtocols=TLSv1.2,TLSv1.3.
	 */
	Path createPropertiesFile() throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("name");
		sb.append("=");
		if (profileName != null) {
			sb.append(profileName);
		}
		sb.append("\n");
		sb.append("keyStore");
		sb.append("=");
		if (configurationExists && keystore != null) {
			sb.append(keystore);
		}

		sb.append("\n");
		sb.append("keyStorePassword");
		sb.append("=");
		if (configurationExists && keystorePassword != null) {
			sb.append(keystorePassword);
		}

		sb.append("\n");
		sb.append("trustStore");
		sb.append("=");
		if (configurationExists && truststore != null) {
			sb.append(truststore);
		}

		sb.append("\n");
		sb.append("trustStorePassword");
		sb.append("=");
		if (configurationExists && truststorePassword != null) {
			sb.append(truststorePassword);
		}

		sb.append("\n");
		sb.append("requireClientAuthentication");
		sb.append("=");
		if (configurationExists) {
			sb.append(requiresClientAuthentication);
		}

		sb.append("\n");
		sb.append("includedCipherSuites");
		sb.append("=");
		if (configurationExists && cipherList != null) {
			sb.append(String.join(",", cipherList));
		}

		sb.append("\n");
		sb.append("includedProtocols");
		sb.append("=");
		if (configurationExists && protocolVersionList != null) {
			sb.append(String.join(",", protocolVersionList));
		}
		sb.append("\n");

		// The file goes in the same relative cache directory as the converted stores, with a
		// generated name starting with secprops and the default .tmp suffix. createTempFile throws
		// if that directory does not exist, and nothing here deletes the returned file.
		Path tempDir = Paths.get("system", "administration-file-cache");
		Path propsFile = Files.createTempFile(tempDir, "secprops", null);
		// getBytes encodes with the platform default charset.
		Files.write(propsFile, sb.toString().getBytes(), StandardOpenOption.TRUNCATE_EXISTING);
		return propsFile;
	}

	/**
	 * Set only by initialize, so it stays null when the first constructor gets a null or empty
	 * profile name.
	 */
	String profileName;
}
