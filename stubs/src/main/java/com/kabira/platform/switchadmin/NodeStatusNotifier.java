/*
 * Node lifecycle callbacks; StandInNode treats a non-zero int answer as failure, with its message.
 */
package com.kabira.platform.switchadmin;

import com.kabira.platform.OutParameter;

/**
 * Stand-in for the host runtime: told by the node of its install, start, stop and removal.
 */
public abstract class NodeStatusNotifier
{
    protected abstract int applicationStarted(OutParameter<String> errorMessage);

    protected abstract void preApplicationConfigurationTerminate();

    protected abstract int preApplicationConfigurationActivate(OutParameter<String> errorMessage);

    protected abstract int postApplicationConfigurationTerminate(OutParameter<String> errorMessage);

    protected abstract void preApplicationInstallConfigurationActivate();

    protected abstract void postApplicationInstallConfigurationActivate();

    protected abstract void preApplicationInstallConfigurationTerminate();

    protected abstract void postApplicationInstallConfigurationTerminate();

    protected abstract String getEngineName();
}
