/*
 * Reads each META-INF/services file named after this class, drops text after # and blank lines,
 * and builds every listed class anew through its no-argument constructor, private or not, on each
 * start or stop. Starting sets the engine-name property and runs each component's initialize hooks
 * in a transaction of its own, rethrowing a ComponentException once that transaction has ended.
 * Stopping runs the terminate hooks in the same way.
 */
package com.kabira.platform.component;

import com.kabira.platform.Transaction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: a component's lifecycle. The host finds components through
 * META-INF/services/com.kabira.platform.component.Notifier and calls them, in a transaction, as an
 * engine starts and stops.
 */
public abstract class Notifier
{
    private static final Logger logger = LoggerFactory.getLogger(Notifier.class);

    protected void preConfigurationInitialize() throws ComponentException
    {
    }

    protected void postConfigurationInitialize()
    {
    }

    protected void preConfigurationTerminate()
    {
    }

    protected void postConfigurationTerminate()
    {
    }

    /**
     * Starts the components in the named engine.
     */
    public static void startComponents(String engineName) throws ComponentException
    {
        System.setProperty("com.kabira.platform.engine.name", engineName);
        for (Notifier notifier : load())
        {
            ComponentException[] failure = new ComponentException[1];
            new Transaction("start " + engineName)
            {
                @Override
                protected void run()
                {
                    try
                    {
                        notifier.preConfigurationInitialize();
                        notifier.postConfigurationInitialize();
                    }
                    catch (ComponentException e)
                    {
                        failure[0] = e;
                    }
                }
            }.execute();
            if (failure[0] != null)
            {
                throw failure[0];
            }
            logger.info("Engine {}: component {} started", engineName, notifier.getClass().getName());
        }
    }

    /**
     * Stops the components in the named engine.
     */
    public static void stopComponents(String engineName)
    {
        System.setProperty("com.kabira.platform.engine.name", engineName);
        for (Notifier notifier : load())
        {
            new Transaction("stop " + engineName)
            {
                @Override
                protected void run()
                {
                    notifier.preConfigurationTerminate();
                    notifier.postConfigurationTerminate();
                }
            }.execute();
            logger.info("Engine {}: component {} stopped", engineName, notifier.getClass().getName());
        }
    }

    private static List<Notifier> load()
    {
        List<Notifier> notifiers = new ArrayList<>();
        ClassLoader loader = Notifier.class.getClassLoader();
        try
        {
            Enumeration<URL> resources = loader.getResources("META-INF/services/" + Notifier.class.getName());
            while (resources.hasMoreElements())
            {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8)))
                {
                    for (String line = reader.readLine(); line != null; line = reader.readLine())
                    {
                        line = line.replaceAll("#.*", "").trim();
                        if (!line.isEmpty())
                        {
                            Constructor<?> constructor = Class.forName(line, true, loader).getDeclaredConstructor();
                            constructor.setAccessible(true);
                            notifiers.add((Notifier)constructor.newInstance());
                        }
                    }
                }
            }
        }
        catch (IOException | ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot load components", e);
        }
        return notifiers;
    }
}
