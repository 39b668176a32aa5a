package com.tibco.ep.dtm.configuration.hocon.parser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.WeakHashMap;

/**
 * Stand-in for the host runtime: a configured map of named objects, which remembers the key each
 * object was put under.
 */
public class Map<T> extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;
    private static final java.util.Map<Object, String> s_keys = Collections.synchronizedMap(new WeakHashMap<>());

    @SuppressWarnings("unchecked")
    @Override
    public T get(Object key)
    {
        return (T)super.get(key);
    }

    @Override
    public Object put(String key, Object value)
    {
        s_keys.put(value, key);
        return super.put(key, value);
    }

    /**
     * The key the value was put under in a map, or null.
     */
    public static String findKey(Object value)
    {
        return s_keys.get(value);
    }
}
