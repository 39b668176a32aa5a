package com.kabira.platform;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.Objects;

/**
 * Stand-in for the host runtime: finds the stored object whose key fields hold the defined
 * values, and creates it through its KeyField constructor when asked to.
 */
public class KeyQuery<T>
{
    private final Class<T> m_type;
    private final Key m_key;
    private KeyFieldValueList m_values = new KeyFieldValueList();

    KeyQuery(Class<T> type, Key key)
    {
        m_type = type;
        m_key = key;
    }

    public void defineQuery(KeyFieldValueList values)
    {
        m_values = values;
    }

    /**
     * The lock mode is ignored in this stub, so the caller gets no lock on the returned object,
     * unlike the host runtime's key query, which takes a lock of that mode on the object it
     * returns.
     */
    public T getSingleResult(LockMode lockMode)
    {
        for (T candidate : ManagedObject.extent(m_type))
        {
            boolean matches = true;
            for (String fieldName : m_key.fields())
            {
                matches &= Objects.equals(get(candidate, fieldName), m_values.get(fieldName));
            }
            if (matches)
            {
                return candidate;
            }
        }
        return null;
    }

    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList additional)
    {
        synchronized (ManagedObject.class)
        {
            T result = getSingleResult(lockMode);
            if (result == null)
            {
                KeyFieldValueList values = new KeyFieldValueList();
                if (additional != null)
                {
                    values.putAll(additional);
                }
                values.putAll(m_values);
                result = create(values);
                StringBuilder key = new StringBuilder();
                m_values.forEach((name, value) -> key.append(name).append('=').append(value instanceof String ? value : value.getClass().getSimpleName()).append(' '));
                ManagedObject.add(result, key.toString().trim());
            }
            return result;
        }
    }

    private T create(KeyFieldValueList values)
    {
        for (Constructor<?> constructor : m_type.getDeclaredConstructors())
        {
            Parameter[] parameters = constructor.getParameters();
            Object[] arguments = new Object[parameters.length];
            KeyFieldValueList leftOver = new KeyFieldValueList();
            leftOver.putAll(values);
            boolean usable = true;
            for (int i = 0; i < parameters.length && usable; i++)
            {
                KeyField keyField = parameters[i].getAnnotation(KeyField.class);
                usable = keyField != null;
                if (usable)
                {
                    arguments[i] = leftOver.remove(keyField.fieldName());
                }
            }
            if (!usable)
            {
                continue;
            }
            try
            {
                constructor.setAccessible(true);
                T object = m_type.cast(constructor.newInstance(arguments));
                for (String fieldName : leftOver.keySet())
                {
                    field(fieldName).set(object, leftOver.get(fieldName));
                }
                return object;
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException("Cannot create " + m_type.getName(), e);
            }
        }
        throw new IllegalStateException("No KeyField constructor on " + m_type.getName());
    }

    private Object get(Object object, String fieldName)
    {
        try
        {
            return field(fieldName).get(object);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private Field field(String fieldName)
    {
        for (Class<?> type = m_type; type != null; type = type.getSuperclass())
        {
            try
            {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " on " + m_type.getName());
    }
}
