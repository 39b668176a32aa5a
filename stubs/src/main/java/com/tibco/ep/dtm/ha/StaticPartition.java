package com.tibco.ep.dtm.ha;

import com.kabira.platform.highavailability.ReplicaNode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: a static partition with its active node and replicas.
 */
public class StaticPartition
{
    private static final Logger logger = LoggerFactory.getLogger(StaticPartition.class);
    public final String name;
    private String m_activeNode;
    private List<ReplicaNode> m_replicaNodes = new ArrayList<>();

    StaticPartition(String name)
    {
        this.name = name;
    }

    public synchronized void setActiveNode(String nodeName)
    {
        m_activeNode = nodeName;
        logger.info("Partition {}: active node {}", name, nodeName);
    }

    public synchronized void setReplicaNodes(List<ReplicaNode> replicaNodes)
    {
        m_replicaNodes = new ArrayList<>(replicaNodes);
        logger.info("Partition {}: replicas {}", name, m_replicaNodes);
    }

    public synchronized String getActiveNode()
    {
        return m_activeNode;
    }

    public synchronized List<ReplicaNode> getReplicaNodes()
    {
        return new ArrayList<>(m_replicaNodes);
    }
}
