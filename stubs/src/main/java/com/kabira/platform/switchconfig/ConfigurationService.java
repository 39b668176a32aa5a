package com.kabira.platform.switchconfig;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.tibco.ep.dtm.configuration.hocon.parser.Notifier;
import com.tibco.ep.dtm.configuration.hocon.parser.Parser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: the configuration service. It loads configuration files through
 * the parser and tells the stored listeners of the file's type of each load, activation,
 * replacement, deactivation and removal, each in a transaction. A failure leaves the version as
 * it was and is thrown to the caller.
 */
public final class ConfigurationService
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationService.class);
    private static final List<Version> s_versions = new ArrayList<>();
    private static final Set<Version> s_active = new HashSet<>();

    private interface Call
    {
        void on(Notifier listener) throws ConfigurationException;
    }

    private ConfigurationService()
    {
    }

    public static synchronized Version load(File file) throws ConfigurationException
    {
        Version version = Parser.parse(file);
        for (Version loaded : s_versions)
        {
            if (loaded.toString().equals(version.toString()))
            {
                throw new ConfigurationException("Configuration " + version + " is already loaded");
            }
        }
        notify("load", version, listener -> listener.loaded(version, version.getAdditions()));
        s_versions.add(version);
        logger.info("Loaded configuration {}, additions {}", version, version.getAdditions());
        return version;
    }

    /**
     * Activates the version, replacing the active version of the same name if there is one.
     */
    public static synchronized void activate(Version version) throws ConfigurationException
    {
        Version current = null;
        for (Version active : s_active)
        {
            if (active.groupKindId.equals(version.groupKindId) && active.groupId.equals(version.groupId))
            {
                current = active;
            }
        }
        if (current == null)
        {
            notify("activate", version, listener ->
            {
                listener.auditActivate(version);
                listener.activated(version);
            });
            logger.info("Activated configuration {}", version);
        }
        else
        {
            Version deactivating = current;
            notify("replace", version, listener ->
            {
                listener.auditReplace(deactivating, version);
                listener.replaced(deactivating, version);
            });
            s_active.remove(current);
            logger.info("Replaced configuration {} by {}", current, version);
        }
        s_active.add(version);
    }

    public static synchronized void deactivate(Version version) throws ConfigurationException
    {
        notify("deactivate", version, listener -> listener.deactivated(version));
        s_active.remove(version);
        logger.info("Deactivated configuration {}", version);
    }

    public static synchronized void remove(Version version) throws ConfigurationException
    {
        notify("remove", version, listener -> listener.removed(version));
        s_versions.remove(version);
        logger.info("Removed configuration {}", version);
    }

    public static synchronized List<Version> getVersions()
    {
        return new ArrayList<>(s_versions);
    }

    public static synchronized boolean isActive(Version version)
    {
        return s_active.contains(version);
    }

    private static void notify(String action, Version version, Call call) throws ConfigurationException
    {
        ConfigurationException[] failure = new ConfigurationException[1];
        try
        {
            new Transaction(action + " " + version)
            {
                @Override
                protected void run()
                {
                    for (Notifier listener : ManagedObject.extent(Notifier.class))
                    {
                        if (listener.getType().equals(version.groupKindId))
                        {
                            try
                            {
                                call.on(listener);
                            }
                            catch (ConfigurationException e)
                            {
                                failure[0] = e;
                                throw new IllegalStateException(e.getMessage(), e);
                            }
                        }
                    }
                }
            }.execute();
        }
        catch (RuntimeException e)
        {
            throw failure[0] != null ? failure[0] : new ConfigurationException(e.getMessage(), e);
        }
    }
}
