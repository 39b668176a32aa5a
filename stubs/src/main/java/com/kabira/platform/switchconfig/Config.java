package com.kabira.platform.switchconfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

/**
 * Stand-in for the host runtime: one configuration object of a configuration version.
 */
public class Config
{
    public String versionId;
    public String groupId;

    /**
     * The class name and its public fields, e.g. "Flusher [flushIntervalSeconds=1, ...]".
     */
    @Override
    public String toString()
    {
        StringJoiner joiner = new StringJoiner(", ", getClass().getSimpleName() + " [", "]");
        for (Field field : getClass().getFields())
        {
            if (!Modifier.isStatic(field.getModifiers()))
            {
                try
                {
                    joiner.add(field.getName() + "=" + field.get(this));
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        return joiner.toString();
    }
}
