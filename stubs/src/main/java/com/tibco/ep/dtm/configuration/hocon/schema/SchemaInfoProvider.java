package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

/**
 * Stand-in for the host runtime: names the schema resources of a configuration type. The parser
 * finds providers through java.util.ServiceLoader.
 */
public interface SchemaInfoProvider
{
    Set<String> getSchemaResourcePaths();
}
