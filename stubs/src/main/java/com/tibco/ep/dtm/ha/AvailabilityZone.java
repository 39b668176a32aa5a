package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: an availability zone, a managed object keyed by its name, with
 * its members and their votes, its quorum, partitioned routers and data distribution policies.
 */
@Key(name = "ByName", fields = "name")
public class AvailabilityZone
{
    private static final Logger logger = LoggerFactory.getLogger(AvailabilityZone.class);
    public final String name;
    private final Map<String, Long> m_members = new LinkedHashMap<>();
    private boolean m_quorumActive = true;

    AvailabilityZone(@KeyField(fieldName = "name") String name)
    {
        this.name = name;
    }

    public static AvailabilityZone getOrCreate(String name)
    {
        KeyQuery<AvailabilityZone> query = new KeyManager<AvailabilityZone>().createKeyQuery(AvailabilityZone.class, "ByName");
        KeyFieldValueList values = new KeyFieldValueList();
        values.add("name", name);
        query.defineQuery(values);
        return query.getOrCreateSingleResult(LockMode.WRITELOCK, null);
    }

    public synchronized void addNode(String nodeName, long votes)
    {
        m_members.put(nodeName, votes);
        logger.info("Availability zone {}: member {} with {} votes", name, nodeName, votes);
    }

    public void setPercentageOfVotes(long percentage)
    {
        logger.info("Availability zone {}: quorum needs {} percent of votes", name, percentage);
    }

    public void setMinimumNumberOfVotes(long votes)
    {
        logger.info("Availability zone {}: quorum needs {} votes", name, votes);
    }

    public void createPartitionedRouter(String routerName, String className)
    {
        logger.info("Availability zone {}: partitioned router {} of class {}", name, routerName, className);
    }

    public void registerDataDistributionPolicy(DataDistributionPolicy policy)
    {
        logger.info("Availability zone {}: data distribution policy {} registered", name, policy.name);
    }

    public synchronized void deactivateQuorum()
    {
        m_quorumActive = false;
        logger.info("Availability zone {}: quorum deactivated", name);
    }

    public synchronized Map<String, Long> getMembers()
    {
        return new LinkedHashMap<>(m_members);
    }

    public synchronized boolean isQuorumActive()
    {
        return m_quorumActive;
    }
}
