package com.tibco.ep.dtm.configuration.runtime;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

/**
 * Stand-in for the host runtime: the resource settings of a type of node, read from the host
 * settings (execution.nodeTypes).
 */
public class NodeType extends Configuration
{
    public long checksPerSecond = 1;
    public long thresholdPercentage = 0;
    public long noDestinationTimeoutSeconds = 10;
    public long flushIntervalSeconds = 1;
    public long maximumObjectsPerType = 0;
}
