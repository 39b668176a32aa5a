package com.kabira.platform.switchconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host runtime: one loaded version of a named configuration, with the
 * configuration objects read from its file and those its listeners added.
 */
public class Version
{
    public final String groupKindId;
    public final String groupId;
    public final String versionId;
    private final List<Config> m_configs;
    private final List<Config> m_additions = new ArrayList<>();

    public Version(String type, String name, String versionId, List<Config> configs)
    {
        this.groupKindId = type;
        this.groupId = name;
        this.versionId = versionId;
        m_configs = configs;
    }

    public String getName()
    {
        return groupId;
    }

    public List<Config> getConfigs()
    {
        return m_configs;
    }

    public List<Config> getAdditions()
    {
        return m_additions;
    }

    @Override
    public String toString()
    {
        return groupKindId + " " + groupId + " " + versionId;
    }
}
