/*
 * Creates and removes the notifier objects as the component's configuration starts and stops;
 * which ones depends on whether this engine is the administration engine.
 */
package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.tibco.ep.dtm.tunable.EngineAPI;

final class ComponentNotifier extends Notifier
{
    @Override
    protected void preConfigurationInitialize() throws ComponentException
    {  
    }

    @Override
    protected void postConfigurationInitialize()
    {
        // The configuration notifier is created on every engine; application engines then track
        // remote nodes with an ActiveNodeNotifier, and the administration engine gets a
        // NodeStatusNotifier instead.
        ConfigurationNotifier.getOrCreate();
        if (!isAdministrationEngine())
            ActiveNodeNotifier.getOrCreate();
        else
            NodeStatusNotifier.getOrCreate();
    }

    @Override
    protected void preConfigurationTerminate()
    {
    }

    @Override
    protected void postConfigurationTerminate()
    {
        // Only the administration engine removes the configuration and node status notifiers;
        // getOrCreate just supplies the object to delete.
        if (isAdministrationEngine())
        {
            ConfigurationNotifier.delete();
            ManagedObject.delete(NodeStatusNotifier.getOrCreate());
        }

        // count the application engines, excluding the administration and coordination engines
        long applicationEngines = 0;
        for (String engineName : EngineAPI.getEngines())
            if (!engineName.equals("System::administration") && !engineName.equals("System::swcoordadmin")) ++applicationEngines;

        // The two system engines are not counted, so with administration, swcoordadmin and app1
        // the count is 1 and node tracking is removed, keeping only the local node's record; with
        // app1 and app2 the count is 2 and nothing is removed.
        if (applicationEngines <= 1)
        {
            ActiveNodeNotifier.delete();
            final String localNode = System.getProperty("com.kabira.platform.node.name");

            // in case we have any remaining ActiveNode's we need to delete them now within a transaction
            for (ActiveNode activeNode : ManagedObject.extent(ActiveNode.class))
                if (!activeNode.name.equals(localNode))
                    ManagedObject.delete(activeNode);
        }
    }

    private boolean isAdministrationEngine()
    {
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        return engineName.equals("System::administration");
    }
}
