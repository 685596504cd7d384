/*
 * Covers the shell helpers: getResult returns a command's standard output, getShellResult returns
 * a script's exit code, LinuxScriptExecutionHandler enforces a timeout, and ScriptExecutionResult
 * survives a write followed by readFields.
 */
package com.huawei.flume.scriptexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptExecuteUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The timeout keeps a hung child process from stalling the build.
     */
    @Test(timeout = 30000)
    public void getResultReturnsOutputWithoutMarker() {
        // Only the command's own lines come back, each ending in a newline.
        assertEquals("one\ntwo\n", ScriptExecuteUtil.getResult("echo one; echo two"));
    }

    @Test
    public void getShellResultReturnsExitCode() throws Exception {
        File script = tmp.newFile("exit3.sh");
        Files.write(script.toPath(), "#!/bin/sh\nexit 3\n".getBytes(StandardCharsets.UTF_8));
        // If the run bit were missing, the exit code would come from a failed launch instead of
        // from exit 3.
        assertTrue(script.setExecutable(true));
        assertEquals(3, ScriptExecuteUtil.getShellResult(script.getPath()));
    }

    @Test
    public void emptyCommandOrFile() {
        assertEquals("", ScriptExecuteUtil.getResult(""));
        // An empty command gives an empty string, while an empty script path gives
        // SCRIPT_EXCEPTION in place of an exit status.
        assertEquals(ScriptExecuteUtil.SCRIPT_EXCEPTION, ScriptExecuteUtil.getShellResult(""));
    }

    @Test
    public void timeoutKillsCommand() {
        long begin = System.currentTimeMillis();
        ScriptExecutionResult result =
                new LinuxScriptExecutionHandler().execute(new String[] {"sleep 30"}, 500, null, false);
        // The elapsed-time bound proves the 30-second sleep was cut short at 500 ms, and a killed
        // command must not report exit code 0.
        assertTrue(System.currentTimeMillis() - begin < 10000);
        assertNotEquals(0, result.getExitCode());
    }

    @Test
    public void resultSurvivesWritable() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Exit code, output and error message are written, then read back into an empty instance.
        new ScriptExecutionResult(2, "out", "err").write(new DataOutputStream(bytes));
        ScriptExecutionResult read = new ScriptExecutionResult();
        read.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, read.getExitCode());
        assertEquals("out", read.getOutput());
        assertEquals("err", read.getErrMsg());
    }
}
