/*
 * Supplies the schema resource path for NodeDeploy configuration, returning a new mutable set
 * holding one classpath entry on each call.
 */
package com.tibco.ep.dtm.configuration.node;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

public class NodeDeploySchemaInfoProvider implements SchemaInfoProvider
{

	@Override
	public Set<String> getSchemaResourcePaths()
	{
		Set<String> paths = new HashSet<>();
        paths.add("com/tibco/ep/dtm/configuration/node/NodeDeploy.schema");
        
        return paths;
	}
	
}
