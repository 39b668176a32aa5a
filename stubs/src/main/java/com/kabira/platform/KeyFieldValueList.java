package com.kabira.platform;

import java.util.LinkedHashMap;

/**
 * Stand-in for the host runtime: field names with the values a key query matches or sets.
 */
public class KeyFieldValueList extends LinkedHashMap<String, Object>
{
    private static final long serialVersionUID = 1L;

    public void add(String fieldName, Object value)
    {
        put(fieldName, value);
    }
}
