package com.tibco.ep.dtm.configuration.node;

import com.kabira.platform.switchadmin.StandInNode;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.ConfigurationService;
import com.kabira.platform.switchconfig.Version;
import com.typesafe.config.ConfigFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the stand-in node on host settings written for a test, and loads node deployment files
 * written for it. Each test class runs in a process of its own, so host state stays in the class.
 */
final class Deployments
{
    static final String LOCAL = "A.test";

    private Deployments()
    {
    }

    static StandInNode start(String hostSettings) throws Exception
    {
        Path file = Files.createTempFile("host", ".conf");
        Files.writeString(file, hostSettings);
        System.setProperty("config.file", file.toString());
        ConfigFactory.invalidateCaches();
        StandInNode node = new StandInNode(LOCAL);
        node.startEngines();
        return node;
    }

    static Path file(String name, String version, String nodeDeploy) throws IOException
    {
        Path file = Files.createTempFile(name, ".conf");
        Files.writeString(file, "name = \"" + name + "\"\nversion = \"" + version
            + "\"\ntype = \"com.tibco.ep.dtm.configuration.node\"\nconfiguration { NodeDeploy { " + nodeDeploy + " } }\n");
        return file;
    }

    static Version load(String name, String version, String nodeDeploy) throws IOException, ConfigurationException
    {
        return ConfigurationService.load(file(name, version, nodeDeploy).toFile());
    }
}
