package com.kabira.platform.switchadmin;

import com.kabira.platform.switchconfig.Config;

/**
 * Stand-in for the host runtime: the node's own resource settings, added to a configuration
 * version by its listeners.
 */
public final class Node
{
    private Node()
    {
    }

    public static class MemoryThrottle extends Config
    {
        public long frequency;
        public long thresholdPercentage;
    }

    public static class EventBus extends Config
    {
        public long noDestinationTimeoutSeconds;
    }

    public static class Flusher extends Config
    {
        public long flushIntervalSeconds;
        public long maximumObjectsPerType;
    }
}
