/*
 * Each step prints its name and, on an exception, the message and its cause's message, then
 * returns false; among the steps only a failed install sets the exit status and skips the node
 * steps, while other failures are printed and the run goes on. The constructor sets the node-name
 * property, which PartitionManager treats as the local node, and creates
 * system/administration-file-cache. Notifier calls go through each, which calls no further
 * notifier after the first non-zero answer and throws that message once the transaction has
 * committed. install and removeNode run their post hooks in finally, so they run even when deploy
 * or removal fails. startNode makes one policy per key under dataDistributionPolicies.
 */
package com.kabira.platform.switchadmin;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.OutParameter;
import com.kabira.platform.Transaction;
import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationService;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.runtime.DataDistributionPolicy;
import com.tibco.ep.dtm.configuration.runtime.Execution;
import com.tibco.ep.dtm.tunable.DistributionAPI;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the host runtime: the node a user starts, as
 * StandInNode NODE FILE [FILE...], with the host settings from -Dconfig.file. In the current
 * directory it starts the application and administration engines, installs the node with the
 * first file, starts it, loads and activates each further file, then stops and removes the node
 * and stops both engines. It exits 1 when the install fails, else 0.
 */
public final class StandInNode
{
    private static final String APPLICATION_ENGINE = "default-engine";
    private static final String ADMINISTRATION_ENGINE = "System::administration";

    private interface Step
    {
        void run() throws Exception;
    }

    private interface Call
    {
        int on(NodeStatusNotifier notifier, OutParameter<String> errorMessage);
    }

    private final String m_name;

    public StandInNode(String nodeName) throws IOException
    {
        m_name = nodeName;
        System.setProperty("com.kabira.platform.node.name", nodeName);
        Files.createDirectories(Paths.get("system", "administration-file-cache"));
    }

    public void startEngines() throws ComponentException
    {
        Execution.getOrCreate();
        Notifier.startComponents(APPLICATION_ENGINE);
        Notifier.startComponents(ADMINISTRATION_ENGINE);
    }

    public Version install(File file) throws ConfigurationException
    {
        each("install", (notifier, errorMessage) ->
        {
            notifier.preApplicationInstallConfigurationActivate();
            return 0;
        });
        try
        {
            return deploy(file);
        }
        finally
        {
            each("install", (notifier, errorMessage) ->
            {
                notifier.postApplicationInstallConfigurationActivate();
                return 0;
            });
        }
    }

    /**
     * Loads the file and activates it, replacing the active version of its name.
     */
    public Version deploy(File file) throws ConfigurationException
    {
        Version version = ConfigurationService.load(file);
        ConfigurationService.activate(version);
        return version;
    }

    /**
     * Distribution comes back on the listeners it had when the node stopped; the first start
     * leaves it to the node's deployment.
     */
    public void startNode() throws ConfigurationException
    {
        if (!DistributionAPI.getListenerAddressList().isEmpty())
        {
            OutParameter<String> errorMessage = new OutParameter<>();
            DistributionAPI.startDistribution(errorMessage);
            if (!errorMessage.getValue().isEmpty())
            {
                throw new ConfigurationException(errorMessage.getValue());
            }
        }
        for (String policy : ConfigFactory.load().getObject("dataDistributionPolicies").keySet())
        {
            DataDistributionPolicy.getOrCreate(policy);
        }
        each("start", NodeStatusNotifier::preApplicationConfigurationActivate);
        each("start", NodeStatusNotifier::applicationStarted);
    }

    public void stopNode() throws ConfigurationException
    {
        each("stop", (notifier, errorMessage) ->
        {
            notifier.preApplicationConfigurationTerminate();
            return 0;
        });
        each("stop", NodeStatusNotifier::postApplicationConfigurationTerminate);
        DistributionAPI.stopDistribution();
    }

    /**
     * Deactivates the active versions and removes every version.
     */
    public void removeNode() throws ConfigurationException
    {
        each("remove", (notifier, errorMessage) ->
        {
            notifier.preApplicationInstallConfigurationTerminate();
            return 0;
        });
        try
        {
            for (Version version : ConfigurationService.getVersions())
            {
                if (ConfigurationService.isActive(version))
                {
                    ConfigurationService.deactivate(version);
                }
            }
            for (Version version : ConfigurationService.getVersions())
            {
                ConfigurationService.remove(version);
            }
        }
        finally
        {
            each("remove", (notifier, errorMessage) ->
            {
                notifier.postApplicationInstallConfigurationTerminate();
                return 0;
            });
        }
    }

    public void stopEngines()
    {
        Notifier.stopComponents(ADMINISTRATION_ENGINE);
        Notifier.stopComponents(APPLICATION_ENGINE);
    }

    /**
     * Calls every stored node status notifier in a transaction; the first that answers non-zero
     * fails the step with its message.
     */
    private static void each(String step, Call call) throws ConfigurationException
    {
        String[] failure = new String[1];
        new Transaction(step)
        {
            @Override
            protected void run()
            {
                for (NodeStatusNotifier notifier : ManagedObject.extent(NodeStatusNotifier.class))
                {
                    OutParameter<String> errorMessage = new OutParameter<>();
                    errorMessage.setValue("");
                    if (failure[0] == null && call.on(notifier, errorMessage) != 0)
                    {
                        failure[0] = errorMessage.getValue();
                    }
                }
            }
        }.execute();
        if (failure[0] != null)
        {
            throw new ConfigurationException(failure[0]);
        }
    }

    private boolean step(String name, Step step)
    {
        System.out.println("Node " + m_name + ": " + name);
        try
        {
            step.run();
            return true;
        }
        catch (Exception e)
        {
            System.out.println("Node " + m_name + ": " + name + " failed: " + e.getMessage()
                + (e.getCause() == null ? "" : " (" + e.getCause().getMessage() + ")"));
            return false;
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.out.println("usage: StandInNode NODE FILE [FILE...]");
            System.exit(2);
        }
        StandInNode node = new StandInNode(args[0]);
        int status = 0;
        node.step("start engines", node::startEngines);
        if (!node.step("install " + args[1], () -> node.install(new File(args[1]))))
        {
            status = 1;
        }
        else
        {
            node.step("start node", node::startNode);
            for (int i = 2; i < args.length; i++)
            {
                File file = new File(args[i]);
                node.step("deploy " + file, () -> node.deploy(file));
            }
            node.step("stop node", node::stopNode);
            node.step("remove node", node::removeNode);
        }
        node.step("stop engines", node::stopEngines);
        System.exit(status);
    }
}
