package com.kabira.platform;

import com.kabira.platform.annotation.Key;

/**
 * Stand-in for the host runtime: makes key queries from a class's Key annotation.
 */
public class KeyManager<T>
{
    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName)
    {
        Key key = type.getAnnotation(Key.class);
        if (key == null || !key.name().equals(keyName))
        {
            throw new IllegalArgumentException("No key " + keyName + " on " + type.getName());
        }
        return new KeyQuery<>(type, key);
    }
}
