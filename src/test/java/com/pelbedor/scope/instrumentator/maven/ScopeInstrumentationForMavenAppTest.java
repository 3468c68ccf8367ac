/*
 * Tests the Maven instrumentation command end to end: each case writes a pom into a temporary
 * directory, runs the app with an agent jar path and that pom, then inspects the rewritten file.
 * The first case checks where the agent argument lands across build plugins and plugin management.
 * The second checks that a pom without a build section keeps its exact bytes.
 */
package com.pelbedor.scope.instrumentator.maven;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.maven.model.Build;
import org.apache.maven.model.Plugin;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScopeInstrumentationForMavenAppTest {
    /**
     * Minimal project header with no build section; each test appends the rest and closes the
     * project element.
     */
    private static final String HEAD = "<project><modelVersion>4.0.0</modelVersion>"
            + "<groupId>g</groupId><artifactId>a</artifactId><version>1</version>";

    @TempDir
    Path dir;

    private Path run(String pom) throws Exception {
        Path file = Files.writeString(dir.resolve("pom.xml"), pom);
        // Arguments are the agent jar path first, then the pom to rewrite in place.
        new ScopeInstrumentationForMavenApp().execute(new String[] {"/opt/agent.jar", file.toString()});
        return file;
    }

    /**
     * The key joins groupId and artifactId; plugins declared without a groupId are keyed under the
     * default Maven plugin group, so only the artifactId varies.
     */
    private static Xpp3Dom configuration(Map<String, Plugin> plugins, String artifactId) {
        return (Xpp3Dom) plugins.get("org.apache.maven.plugins:" + artifactId).getConfiguration();
    }

    @Test
    void addsAgentToBuildPluginsThenFallsBackToPluginManagement() throws Exception {
        Path pom = run(HEAD + "<build><plugins><plugin><artifactId>maven-surefire-plugin</artifactId>"
                + "<configuration><argLine>-Xmx512m</argLine><forkCount>2</forkCount></configuration></plugin></plugins>"
                + "<pluginManagement><plugins><plugin><artifactId>maven-failsafe-plugin</artifactId></plugin>"
                + "<plugin><artifactId>maven-surefire-plugin</artifactId></plugin></plugins></pluginManagement>"
                + "</build></project>");

        Build build = new MavenXpp3Reader().read(new FileReader(pom.toFile())).getBuild();
        Xpp3Dom surefire = configuration(build.getPluginsAsMap(), "maven-surefire-plugin");
        // The existing argLine is kept, with the agent appended after a single space.
        assertEquals("-Xmx512m -javaagent:/opt/agent.jar", surefire.getChild("argLine").getValue());
        assertEquals("2", surefire.getChild("forkCount").getValue());
        Map<String, Plugin> managed = build.getPluginManagement().getPluginsAsMap();
        assertEquals("-javaagent:/opt/agent.jar",
                configuration(managed, "maven-failsafe-plugin").getChild("argLine").getValue());
        // The reader trims values; the written pom keeps the leading space of an argLine that was empty
        assertTrue(Files.readString(pom).contains("<argLine> -javaagent:/opt/agent.jar</argLine>"));
        // Surefire already got the agent in build plugins, so its managed entry is left with no
        // configuration at all.
        assertNull(configuration(managed, "maven-surefire-plugin"));
    }

    @Test
    void leavesPomWithoutBuildUntouched() throws Exception {
        String pom = HEAD + "\n  <!-- kept -->\n</project>\n";
        // Comparing bytes, not parsed models, also proves whitespace and the comment survive.
        assertArrayEquals(pom.getBytes(), Files.readAllBytes(run(pom)));
    }
}
