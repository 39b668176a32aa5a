package com.kabira.platform.highavailability;

/**
 * Stand-in for the host runtime: a node holding a replica of a partition.
 */
public class ReplicaNode
{
    public enum ReplicationType
    {
        SYNCHRONOUS, ASYNCHRONOUS
    }

    private final String m_nodeName;
    private final ReplicationType m_replicationType;

    public ReplicaNode(String nodeName, ReplicationType replicationType)
    {
        m_nodeName = nodeName;
        m_replicationType = replicationType;
    }

    public String getNodeName()
    {
        return m_nodeName;
    }

    @Override
    public String toString()
    {
        return m_nodeName + " " + m_replicationType;
    }
}
