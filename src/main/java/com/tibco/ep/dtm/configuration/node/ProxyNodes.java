/*
 * Managed record of proxy node names, one record per configuration Version, enforced by the unique
 * ByVersion key. getOrCreate finds the record for a version or makes one with no extra field
 * values. get only looks the record up. Both build an identical key query, so equal versions reach
 * the same record.
 */
package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.switchconfig.Version;

@Key(name = "ByVersion", fields = { "version" }, unique = true)
@Managed
final class ProxyNodes {

	final Version version;
	// Null until a caller assigns it, because the constructor sets only version.
	String [] proxyNodes;

	ProxyNodes(@KeyField(fieldName = "version") Version version) {
		this.version = version;
	}

	static ProxyNodes getOrCreate(Version version) {
		KeyManager<ProxyNodes> km = new KeyManager<>();
		KeyQuery<ProxyNodes> keyQuery = km.createKeyQuery(ProxyNodes.class, "ByVersion");
		KeyFieldValueList keyValues = new KeyFieldValueList();
		keyValues.add("version", version);
		keyQuery.defineQuery(keyValues);
		return keyQuery.getOrCreateSingleResult(LockMode.NOLOCK, null);
	}

	static ProxyNodes get(Version version) {
		KeyManager<ProxyNodes> km = new KeyManager<>();
		KeyQuery<ProxyNodes> keyQuery = km.createKeyQuery(ProxyNodes.class, "ByVersion");
		KeyFieldValueList keyValues = new KeyFieldValueList();
		keyValues.add("version", version);
		keyQuery.defineQuery(keyValues);
		return keyQuery.getSingleResult(LockMode.NOLOCK);
	}

}
