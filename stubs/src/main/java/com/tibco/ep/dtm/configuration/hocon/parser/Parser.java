package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;
import com.tibco.ep.dtm.configuration.runtime.Execution;
import com.tibco.ep.dtm.configuration.runtime.NodeType;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Stand-in for the host runtime: reads a configuration file
 * (name, version, type, configuration { Root { ... } }) and builds each root with the class that
 * the type's schema names, field by field. A missing mandatory field, an unknown key, a wrong
 * value, an unknown reference or an unknown type fails with a ConfigurationException naming it.
 * Maps keep the order of the file.
 */
public final class Parser
{
    private final String m_source;
    private final String m_name;
    private final String m_version;
    private final String m_type;
    private final List<String> m_lines = new ArrayList<>();
    private final java.util.Map<Map<?>, Class<?>> m_maps = new LinkedHashMap<>();
    private final List<Object[]> m_references = new ArrayList<>();

    private Parser(String source, String name, String version, String type)
    {
        m_source = source;
        m_name = name;
        m_version = version;
        m_type = type;
    }

    public static Version parse(File file) throws ConfigurationException
    {
        com.typesafe.config.Config source;
        try
        {
            source = ConfigFactory.parseFile(file, ConfigParseOptions.defaults().setAllowMissing(false)).resolve();
        }
        catch (ConfigException e)
        {
            throw new ConfigurationException(e.getMessage(), e);
        }
        Parser parser = new Parser(file.getName(), header(source, file, "name"), header(source, file, "version"), header(source, file, "type"));
        try
        {
            parser.m_lines.addAll(Files.readAllLines(file.toPath()));
        }
        catch (IOException e)
        {
            throw new ConfigurationException(e.getMessage(), e);
        }
        com.typesafe.config.Config schema = parser.schema();
        List<Config> configs = new ArrayList<>();
        for (java.util.Map.Entry<String, ConfigValue> root : parser.entries(parser.object(source.root().get("configuration"), "configuration")))
        {
            String path = "configuration." + root.getKey();
            if (!schema.getObject("roots").containsKey(root.getKey()))
            {
                throw parser.failure(path, "unknown key");
            }
            try
            {
                Class<?> type = Class.forName(schema.getObject("roots").get(root.getKey()).unwrapped().toString());
                Configuration config = (Configuration)newInstance(type);
                parser.fill(config, parser.object(root.getValue(), path), path);
                configs.add(config);
            }
            catch (ClassNotFoundException e)
            {
                throw parser.failure(path, "unknown class " + e.getMessage());
            }
        }
        parser.resolveReferences();
        return new Version(parser.m_type, parser.m_name, parser.m_version, configs);
    }

    /**
     * Fills a host configuration object from host settings.
     */
    public static void fillFromHostSettings(Configuration target, ConfigObject settings, String path) throws ConfigurationException
    {
        Parser parser = new Parser("host settings", null, null, null);
        parser.fill((Object)target, settings, path);
        parser.resolveReferences();
    }

    private static String header(com.typesafe.config.Config source, File file, String key) throws ConfigurationException
    {
        if (!source.hasPath(key))
        {
            throw new ConfigurationException(file.getName() + ": missing " + key);
        }
        return source.getString(key);
    }

    private com.typesafe.config.Config schema() throws ConfigurationException
    {
        for (SchemaInfoProvider provider : ServiceLoader.load(SchemaInfoProvider.class, Parser.class.getClassLoader()))
        {
            for (String path : provider.getSchemaResourcePaths())
            {
                com.typesafe.config.Config schema = ConfigFactory.parseResources(Parser.class.getClassLoader(), path);
                if (schema.hasPath("type") && schema.getString("type").equals(m_type))
                {
                    return schema;
                }
            }
        }
        throw failure("type", "unknown configuration type " + m_type);
    }

    private void fill(Object target, ConfigObject object, String path) throws ConfigurationException
    {
        java.util.Map<String, Field> fields = new LinkedHashMap<>();
        for (Class<?> type = target.getClass(); type != Configuration.class && type != Object.class; type = type.getSuperclass())
        {
            for (Field field : type.getDeclaredFields())
            {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic())
                {
                    field.setAccessible(true);
                    fields.putIfAbsent(field.getName(), field);
                }
            }
        }
        try
        {
            for (java.util.Map.Entry<String, ConfigValue> entry : entries(object))
            {
                String entryPath = path + "." + entry.getKey();
                Field field = fields.get(entry.getKey());
                if (field == null)
                {
                    throw failure(entryPath, "unknown key");
                }
                if (field.isAnnotationPresent(Configuration.MapReference.class))
                {
                    m_references.add(new Object[] {target, field, value(String.class, entry.getValue(), entryPath), entryPath});
                }
                else
                {
                    field.set(target, value(field.getGenericType(), entry.getValue(), entryPath));
                }
            }
            for (Field field : fields.values())
            {
                if (field.isAnnotationPresent(Configuration.Mandatory.class) && !object.containsKey(field.getName()))
                {
                    throw failure(path + "." + field.getName(), "missing mandatory value");
                }
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
        if (target instanceof Configuration)
        {
            Configuration configuration = (Configuration)target;
            configuration.groupId = m_name;
            configuration.versionId = m_version;
            configuration.m_type = m_type;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object value(Type type, ConfigValue value, String path) throws ConfigurationException
    {
        Class<?> cls = (Class<?>)(type instanceof ParameterizedType ? ((ParameterizedType)type).getRawType() : type);
        Object raw = value.unwrapped();
        if (raw == null && !cls.isPrimitive())
        {
            return null;
        }
        if (cls == String.class && !(value instanceof ConfigObject) && !(value instanceof ConfigList))
        {
            return raw.toString();
        }
        if ((cls == long.class || cls == Long.class) && raw instanceof Number)
        {
            return ((Number)raw).longValue();
        }
        if ((cls == int.class || cls == Integer.class) && raw instanceof Number)
        {
            return ((Number)raw).intValue();
        }
        if ((cls == boolean.class || cls == Boolean.class) && raw instanceof Boolean)
        {
            return raw;
        }
        if (cls.isEnum() && raw instanceof String)
        {
            try
            {
                return Enum.valueOf((Class)cls, (String)raw);
            }
            catch (IllegalArgumentException e)
            {
                throw failure(path, "wrong value " + raw);
            }
        }
        if (cls.isArray() && value instanceof ConfigList)
        {
            ConfigList list = (ConfigList)value;
            Object array = Array.newInstance(cls.getComponentType(), list.size());
            for (int i = 0; i < list.size(); i++)
            {
                Array.set(array, i, value(cls.getComponentType(), list.get(i), path + "[" + i + "]"));
            }
            return array;
        }
        if (cls == Map.class && value instanceof ConfigObject)
        {
            Class<?> element = (Class<?>)((ParameterizedType)type).getActualTypeArguments()[0];
            Map<Object> map = new Map<>();
            for (java.util.Map.Entry<String, ConfigValue> entry : entries((ConfigObject)value))
            {
                map.put(entry.getKey(), value(element, entry.getValue(), path + "." + entry.getKey()));
            }
            m_maps.put(map, element);
            return map;
        }
        if (Configuration.class.isAssignableFrom(cls) && value instanceof ConfigObject)
        {
            Object object = newInstance(cls);
            fill(object, (ConfigObject)value, path);
            return object;
        }
        throw failure(path, "wrong value " + value.render(ConfigRenderOptions.concise()));
    }

    /**
     * The entries in the order of the file: by line, then by where the key stands in its line.
     */
    private List<java.util.Map.Entry<String, ConfigValue>> entries(ConfigObject object)
    {
        List<java.util.Map.Entry<String, ConfigValue>> entries = new ArrayList<>(object.entrySet());
        entries.sort(Comparator.comparingInt((java.util.Map.Entry<String, ConfigValue> entry) -> entry.getValue().origin().lineNumber())
            .thenComparingInt(entry ->
            {
                int line = entry.getValue().origin().lineNumber();
                return line > 0 && line <= m_lines.size() ? m_lines.get(line - 1).indexOf(entry.getKey()) : 0;
            }));
        return entries;
    }

    private ConfigObject object(ConfigValue value, String path) throws ConfigurationException
    {
        if (!(value instanceof ConfigObject))
        {
            throw failure(path, value == null ? "missing" : "wrong value " + value.render(ConfigRenderOptions.concise()));
        }
        return (ConfigObject)value;
    }

    /**
     * A reference names an object of the field's class in one of the file's maps, else one of the
     * host's node types.
     */
    private void resolveReferences() throws ConfigurationException
    {
        for (Object[] reference : m_references)
        {
            Field field = (Field)reference[1];
            Object value = null;
            for (java.util.Map.Entry<Map<?>, Class<?>> map : m_maps.entrySet())
            {
                if (value == null && map.getValue() == field.getType())
                {
                    value = map.getKey().get(reference[2]);
                }
            }
            if (value == null && field.getType() == NodeType.class)
            {
                value = Execution.getOrCreate().nodeTypes.get(reference[2]);
            }
            if (value == null)
            {
                throw failure((String)reference[3], "unknown " + field.getType().getSimpleName() + " " + reference[2]);
            }
            try
            {
                field.set(reference[0], value);
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Object newInstance(Class<?> type)
    {
        try
        {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    private ConfigurationException failure(String path, String what)
    {
        return new ConfigurationException(m_source + ": " + path + ": " + what);
    }
}
