/*
 * Unit tests for the packaging helpers. They cover writing filter.xml from filters configured as
 * in a plugin configuration, and formatting a list of package dependencies into one string. They
 * also cover how HotfixInfo normalises included files, picks its file prefix and writes a readme.
 * Files go into a JUnit temporary folder that is removed after each test.
 */
package com.day.jcr.vault.maven.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.codehaus.plexus.component.configurator.BasicComponentConfigurator;
import org.codehaus.plexus.configuration.xml.XmlPlexusConfiguration;
import org.codehaus.plexus.util.xml.Xpp3DomBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * filter.xml, dependency strings and hotfix information.
 */
public class PackTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void workspaceFilterWritesFiltersWithTheirRules() throws Exception {
        Filter apps = new Filter();
        // Plexus configures the Filter from XML the way Maven applies a plugin's configuration,
        // filling root, includes and excludes.
        new BasicComponentConfigurator().configureComponent(apps, new XmlPlexusConfiguration(Xpp3DomBuilder.build(
                new StringReader("<configuration><root>/apps/demo</root>"
                        + "<includes><include>/apps/demo/.*</include><include>/apps/demo2</include></includes>"
                        + "<excludes><exclude>/apps/demo/install</exclude></excludes></configuration>"))),
                null);
        WorkspaceFilter filter = new WorkspaceFilter();
        filter.add(apps);
        filter.add(new Filter("/etc/demo"));
        File file = tmp.newFile("filter.xml");

        filter.write(file);

        // Filters appear in the order added. One with rules nests its includes, then its excludes;
        // one without rules is written as an empty element, here with a space before />.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<workspaceFilter version=\"1.0\">\n"
                + "    <filter root=\"/apps/demo\">\n"
                + "        <include pattern=\"/apps/demo/.*\"/>\n"
                + "        <include pattern=\"/apps/demo2\"/>\n"
                + "        <exclude pattern=\"/apps/demo/install\"/>\n"
                + "    </filter>\n"
                + "    <filter root=\"/etc/demo\" />\n"
                + "</workspaceFilter>\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void dependencyListIsFormatted() {
        Dependency exact = new Dependency();
        exact.setGroup("my_packages");
        exact.setName("base");
        exact.setVersion("1.0");
        Dependency range = new Dependency();
        range.setGroup("my_packages");
        range.setName("lib");
        range.setVersion("[1.0,2.0)");

        // Each dependency becomes group:name:version, joined by commas, and a version range is
        // kept as given.
        assertEquals("my_packages:base:1.0,my_packages:lib:[1.0,2.0)", Dependency.toString(Arrays.asList(exact, range)));
    }

    @Test
    public void hotfixInfoNormalisesIncludedFiles() {
        HotfixInfo info = new HotfixInfo();
        info.addIncludedFile("jcr_root/apps/demo/.content.xml");
        info.addIncludedFile("jcr_root/apps/demo/config.xml");
        info.addIncludedFile("jcr_root/apps/demo/script.js");

        // A .content.xml entry becomes its folder and other XML files lose their .xml suffix.
        // Other files keep their names, and insertion order is kept.
        assertEquals(Arrays.asList("jcr_root/apps/demo", "jcr_root/apps/demo/config", "jcr_root/apps/demo/script.js"),
                Arrays.asList(info.getIncludedFiles().toArray()));
        // The prefix follows the feature pack flag.
        assertEquals("hotfix", info.getFilePrefix());
        info.setFeaturePack(true);
        assertEquals("featurepack", info.getFilePrefix());
    }

    @Test
    public void hotfixInfoGeneratesTheReadmeOfAHotfixOrFeaturePack() throws Exception {
        HotfixInfo info = new HotfixInfo();
        info.setProductName("Demo");
        info.setProductVersion("1.2");
        info.addBug("BUG-1");
        info.addBug("BUG-2");
        info.addIncludedFile("jcr_root/apps/demo/.content.xml");
        info.addIncludedFile("jcr_root/apps/demo/script.js");
        File readme = new File(tmp.getRoot(), "README.txt");

        info.generateReadme(readme);
        assertFalse("no id, no readme", readme.exists());

        info.setId("42");
        info.generateReadme(readme);
        String hotfix = new String(Files.readAllBytes(readme.toPath()), StandardCharsets.UTF_8);
        // The first line names the kind, the id, the product and its version; lines end with CRLF.
        assertTrue(hotfix, hotfix.startsWith("Hotfix 42 for Demo 1.2\r\n"));
        // Bugs and normalised file paths are each listed on their own line, indented by four
        // spaces.
        for (String line : Arrays.asList("    BUG-1\r\n", "    BUG-2\r\n", "    jcr_root/apps/demo\r\n",
                "    jcr_root/apps/demo/script.js\r\n")) {
            assertTrue(hotfix, hotfix.contains(line));
        }
        // No ${...} placeholder may remain unreplaced in the text.
        assertFalse(hotfix, hotfix.contains("${"));

        info.setFeaturePack(true);
        // Rewriting with the feature pack flag changes the title's kind to Feature pack.
        info.generateReadme(readme);
        String featurePack = new String(Files.readAllBytes(readme.toPath()), StandardCharsets.UTF_8);
        assertTrue(featurePack, featurePack.startsWith("Feature pack 42 for Demo 1.2\r\n"));
        assertFalse(featurePack, featurePack.contains("${"));
    }
}
