/*
 * Runs FlumePreTransmitService against real shell scripts in a temp folder. Each script appends
 * its own name to a shared log, so the log shows both the run order and whether runs continue
 * after stop. The config helper writes a properties file with a one-second interval and the script
 * paths joined by commas.
 */
package com.huawei.flume.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.flume.configuration.PluginsConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FlumePreTransmitServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private PluginsConfiguration config(File... scripts) throws Exception {
        StringBuilder files = new StringBuilder();
        for (File script : scripts) {
            // A comma goes before every path but the first, giving "a,b" for two scripts.
            files.append(files.length() == 0 ? "" : ",").append(script.getPath());
        }
        return new PluginsConfiguration(write("plugins.properties",
                "scriptExecInterval=1\npreScriptFile=" + files + "\n").getPath());
    }

    private File script(String name, File log) throws Exception {
        // Appending with >> lets repeated runs add lines instead of replacing them.
        File script = write(name, "#!/bin/sh\necho " + name + " >> " + log.getPath() + "\n");
        assertTrue(script.setExecutable(true));
        return script;
    }

    private String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void runsScriptsInOrderUntilStopped() throws Exception {
        File log = new File(tmp.getRoot(), "log");
        FlumePreTransmitService service = new FlumePreTransmitService();
        service.init(config(script("first", log), script("second", log)));
        service.start();
        try {
            // Polls up to 100 times at 100 ms each, about ten seconds, until the second script has
            // written.
            for (int i = 0; i < 100 && !read(log).contains("second"); i++) {
                Thread.sleep(100);
            }
            // The check uses startsWith because, with a one-second interval, later runs may
            // already have appended more lines.
            assertTrue(read(log).startsWith("first\nsecond\n"));
        } finally {
            service.stop();
        }
        assertTrue(service.isStopped());
        // The log is sampled after stop and again two seconds later, which spans two whole
        // intervals, so any further run would change it.
        String done = read(log);
        Thread.sleep(2000);
        assertEquals(done, read(log));
    }

    @Test
    public void initRejectsScriptWithoutRunBit() throws Exception {
        // The file is written without its run bit, which init must reject, leaving the service
        // uninitialized.
        File script = write("plain.sh", "#!/bin/sh\n");
        FlumePreTransmitService service = new FlumePreTransmitService();
        try {
            service.init(config(script));
            fail("a script without its run bit was accepted");
        } catch (Exception expected) {
            assertFalse(service.isInitialized());
        }
    }
}
