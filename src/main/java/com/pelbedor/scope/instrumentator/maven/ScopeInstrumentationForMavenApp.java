/*
 * Rewrites a Maven POM in place so that the surefire and failsafe test plugins start their JVMs
 * with an extra -javaagent option. execute reads the POM named by the second argument and passes
 * each plugin to addScopeAgent, which appends the agent path from the first argument to that
 * plugin's argLine. A plugin not declared under build plugins is looked up in pluginManagement
 * instead. The whole model is then written back over the same file.
 */
package com.pelbedor.scope.instrumentator.maven;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Model;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.PluginManagement;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public class ScopeInstrumentationForMavenApp {
    public static void main(String[] args) {
        new ScopeInstrumentationForMavenApp().execute(args);
    }

    public void execute(String[] args) {

        try {
            // Both arguments are required; with fewer, the ArrayIndexOutOfBoundsException is not
            // caught by the handler below.
            String scopeAgentPath = args[0];
            String pomFile = args[1];

            MavenXpp3Reader mavenReader = new MavenXpp3Reader();
            Model model;
            try (FileReader pomReader = new FileReader(new File(pomFile))) {
                model = mavenReader.read(pomReader);
            }

            // Returning here also skips the write, so a POM without a build section is left
            // byte-for-byte unchanged.
            if (model.getBuild() == null) {
                return;
            }

            Plugin surefire = model.getBuild().getPluginsAsMap().get("org.apache.maven.plugins:maven-surefire-plugin");
            boolean addedToSurefire = addScopeAgent(surefire, scopeAgentPath);

            Plugin failsafe = model.getBuild().getPluginsAsMap().get("org.apache.maven.plugins:maven-failsafe-plugin");
            boolean addedToFailsafe =addScopeAgent(failsafe, scopeAgentPath);

            // Fall back to pluginManagement for plugins not declared directly in the build
            PluginManagement pluginManagement = model.getBuild().getPluginManagement();
            if (pluginManagement  != null) {
                if (!addedToSurefire) {
                    surefire = pluginManagement.getPluginsAsMap().get("org.apache.maven.plugins:maven-surefire-plugin");
                    // The result is ignored because no later step depends on whether this fallback
                    // succeeded.
                    addScopeAgent(surefire, scopeAgentPath);
                }

                if (!addedToFailsafe) {
                    failsafe = pluginManagement.getPluginsAsMap().get("org.apache.maven.plugins:maven-failsafe-plugin");
                    addScopeAgent(failsafe, scopeAgentPath);
                }
            }

            MavenXpp3Writer mavenWriter = new MavenXpp3Writer();
            // The model is serialized afresh, so the rewritten file takes the writer's layout
            // rather than the original text.
            try (FileOutputStream pomOutput = new FileOutputStream(new File(pomFile))) {
                mavenWriter.write(pomOutput, model);
            }

        } catch (IOException | XmlPullParserException e) {
            // Checked parse and I/O failures are rethrown unchecked, so the caller sees the first
            // failure and nothing is written after it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false only for a null plugin; any non-null plugin gets the agent appended and
     * returns true.
     */
    public boolean addScopeAgent(Plugin plugin, String scopeAgentPath) {
        if(plugin == null) {
            return false;
        }

        try {
            Xpp3Dom configuration = (Xpp3Dom)plugin.getConfiguration();
            if (configuration == null) {
                configuration = Xpp3DomBuilder.build(new StringReader("<configuration/>"));
                plugin.setConfiguration(configuration);
            }

            Xpp3Dom argLine = configuration.getChild("argLine");
            if (argLine == null) {
                argLine = Xpp3DomBuilder.build(new StringReader("<argLine/>"));
                configuration.addChild(argLine);
            }

            String origArgLine = argLine.getValue();
            // Example: an argLine of "-Xmx1g" with path /a.jar becomes "-Xmx1g -javaagent:/a.jar",
            // and an empty one becomes " -javaagent:/a.jar". Each run appends again, so running
            // twice adds the agent twice.
            argLine.setValue((StringUtils.isNotEmpty(origArgLine)?origArgLine:"")+" -javaagent:" + scopeAgentPath);
            return true;

        } catch (IOException | XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }
}
