/*
 * Keeps reported nodes in a shared set read by isActive, then calls active or unavailable on every
 * stored notifier in one transaction, after the set has changed.
 */
package com.kabira.platform.highavailability;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: told when a remote node becomes active or unavailable. The host
 * reports a node to every stored notifier.
 */
public abstract class NodeNotifier
{
    private static final Logger logger = LoggerFactory.getLogger(NodeNotifier.class);
    private static final Set<String> s_activeNodes = new HashSet<>();

    protected abstract void active(String remoteNode);

    protected abstract void unavailable(String remoteNode);

    /**
     * Reports a remote node active or unavailable, in a transaction.
     */
    public static void report(String remoteNode, boolean active)
    {
        synchronized (s_activeNodes)
        {
            if (active)
            {
                s_activeNodes.add(remoteNode);
            }
            else
            {
                s_activeNodes.remove(remoteNode);
            }
        }
        logger.info("Node {} reported {}", remoteNode, active ? "active" : "unavailable");
        new Transaction("report " + remoteNode)
        {
            @Override
            protected void run()
            {
                for (NodeNotifier notifier : ManagedObject.extent(NodeNotifier.class))
                {
                    if (active)
                    {
                        notifier.active(remoteNode);
                    }
                    else
                    {
                        notifier.unavailable(remoteNode);
                    }
                }
            }
        }.execute();
    }

    static boolean isActive(String remoteNode)
    {
        synchronized (s_activeNodes)
        {
            return s_activeNodes.contains(remoteNode);
        }
    }
}
