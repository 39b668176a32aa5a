package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host runtime: the one in-memory store of managed objects. Key queries add to
 * it; extent lists it and delete removes from it.
 */
public final class ManagedObject
{
    private static final Logger logger = LoggerFactory.getLogger(ManagedObject.class);
    private static final List<Object> s_objects = new ArrayList<>();

    private ManagedObject()
    {
    }

    /**
     * A copy of the stored objects of this class or a subclass.
     */
    public static <T> List<T> extent(Class<T> type)
    {
        List<T> result = new ArrayList<>();
        synchronized (s_objects)
        {
            for (Object object : s_objects)
            {
                if (type.isInstance(object))
                {
                    result.add(type.cast(object));
                }
            }
        }
        return result;
    }

    public static void delete(Object object)
    {
        synchronized (s_objects)
        {
            if (s_objects.removeIf(stored -> stored == object))
            {
                logger.info("Deleted {}", object.getClass().getSimpleName());
            }
        }
    }

    static void add(Object object, String key)
    {
        synchronized (s_objects)
        {
            s_objects.add(object);
        }
        logger.info("Created {} {}", object.getClass().getSimpleName(), key);
    }
}
