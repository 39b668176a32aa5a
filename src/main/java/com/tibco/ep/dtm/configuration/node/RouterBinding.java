/*
 * Configuration pairing a mandatory router name with an availability zone map reference.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class RouterBinding extends Configuration {
	
	@MapReference
	AvailabilityZone availabilityZone;
	
	@Mandatory
	String routerName;

}
