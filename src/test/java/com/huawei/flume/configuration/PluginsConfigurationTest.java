/*
 * Checks that PluginsConfiguration and its base class read properties from a given file, from
 * propertie.properties in the directory named by the flume.plugin.conf.dir system property, and
 * from the classpath. It also checks how the typed getters fall back to defaults when a value is
 * missing or malformed.
 */
package com.huawei.flume.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginsConfigurationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readsExplicitFile() throws Exception {
        File file = write(tmp.newFile("plugins.properties"),
                "scriptExecInterval=5\npreScriptFile=a.sh,b.sh\n");
        PluginsConfiguration conf = new PluginsConfiguration(file.getPath());
        assertEquals(5L, conf.getScriptExecInterval());
        assertEquals("a.sh,b.sh", conf.getPreScriptFile());
    }

    @Test
    public void readsDefaultFileInConfDir() throws Exception {
        File dir = tmp.newFolder();
        write(new File(dir, "propertie.properties"), "scriptExecInterval=7\n");
        System.setProperty("flume.plugin.conf.dir", dir.getPath());
        try {
            PluginsConfiguration conf = new PluginsConfiguration();
            // With no argument, the constructor resolves its file as the conf directory joined
            // with propertie.properties.
            assertEquals(new File(dir, "propertie.properties").getPath(), conf.getConfigFlie());
            assertEquals(7L, conf.getScriptExecInterval());
            // A missing preScriptFile gives the empty-string default.
            assertEquals("", conf.getPreScriptFile());
        } finally {
            // The property is cleared because it is JVM-wide and would otherwise steer the
            // no-argument constructor in later tests.
            System.clearProperty("flume.plugin.conf.dir");
        }
    }

    @Test
    public void typedGettersFallBackToDefault() throws Exception {
        // The values carry surrounding spaces and malformed numbers on purpose, to exercise
        // trimming and fallback.
        File file = write(tmp.newFile(),
                "int= 42 \nbadInt=4x\nbadLong=1.5\nbadDouble=abc\nbool=TRUE\nyes=yes\nstr= s \n");
        PluginsConfiguration conf = new PluginsConfiguration(file.getPath());
        // " 42 " parses to 42, so the numeric getters trim before parsing.
        assertEquals(42, conf.getPropInt("int", 1));
        assertEquals(1, conf.getPropInt("badInt", 1));
        assertEquals(1, conf.getPropInt("absent", 1));
        // 1.5 is not a long, so the default 9 comes back rather than a truncated 1.
        assertEquals(9L, conf.getPropLong("badLong", 9L));
        assertEquals(9L, conf.getPropLong("absent", 9L));
        assertEquals(2.5, conf.getPropDouble("badDouble", 2.5), 0);
        assertEquals(2.5, conf.getPropDouble("absent", 2.5), 0);
        assertTrue(conf.getPropBoolean("bool", false));
        // A present value other than a case-insensitive "true" reads as false, and the default
        // true is not used.
        assertFalse(conf.getPropBoolean("yes", true));
        assertTrue(conf.getPropBoolean("absent", true));
        // String values come back trimmed.
        assertEquals("s", conf.getPropString("str", "d"));
        // A missing key returns the default, and the default is trimmed as well.
        assertEquals("d", conf.getPropString("absent", " d "));
    }

    @Test
    public void loadConfigRejectsEmptyPathAndMissingFile() throws Exception {
        // An empty temp file is enough to build the object, so loadConfig can then be called
        // directly with bad paths.
        PluginsConfiguration conf = new PluginsConfiguration(tmp.newFile().getPath());
        // Both an empty path and a path to a file that does not exist must raise ConfigException.
        for (String path : new String[] {"", new File(tmp.getRoot(), "missing").getPath()}) {
            try {
                conf.loadConfig(path);
                fail("no ConfigException for " + path);
            } catch (AbstractPluginsConfiguration.ConfigException expected) {
                // expected
            }
        }
    }

    @Test
    public void loadsClasspathProperties() {
        assertEquals("3", AbstractPluginsConfiguration.loadProperties("plugin-test.properties")
                .getProperty("scriptExecInterval"));
        // A missing classpath resource gives an empty Properties rather than null or an exception.
        assertTrue(AbstractPluginsConfiguration.loadProperties("missing.properties").isEmpty());
    }
}
