package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host runtime: a configuration object built by the parser, which gives it the
 * name, version and type of its file.
 */
public class Configuration extends Config
{
    /**
     * The field must be set in the file.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Mandatory
    {
    }

    /**
     * The field is set in the file by the name of an object of its class in a map.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface MapReference
    {
    }

    String m_type;

    public String getType()
    {
        return m_type;
    }

    public String getVersion()
    {
        return versionId;
    }
}
