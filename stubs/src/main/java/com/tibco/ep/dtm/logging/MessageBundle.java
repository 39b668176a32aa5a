package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Stand-in for the host runtime: fills a bundle's public static String fields with the texts of
 * the properties file beside it, named after the class.
 */
public abstract class MessageBundle
{
    protected static void initializeMessages(Class<?> bundle)
    {
        Properties texts = new Properties();
        try (InputStream input = bundle.getResourceAsStream(bundle.getSimpleName() + ".properties"))
        {
            if (input == null)
            {
                throw new IllegalStateException("No messages for " + bundle.getName());
            }
            texts.load(input);
            for (Field field : bundle.getFields())
            {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class)
                {
                    field.set(null, texts.getProperty(field.getName()));
                }
            }
        }
        catch (IOException | IllegalAccessException e)
        {
            throw new IllegalStateException("Cannot read messages for " + bundle.getName(), e);
        }
    }
}
