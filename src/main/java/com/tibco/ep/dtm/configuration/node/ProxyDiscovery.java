/*
 * Configuration holding remoteNodes, which starts as an empty array rather than null.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

import java.util.Arrays;

final class ProxyDiscovery extends Configuration {
	
	String [] remoteNodes = new String[0];
	
	@Override
	public String toString() {
		return "ProxyDiscovery [remoteNodes=" + Arrays.toString(remoteNodes) + "]";
	}

}
