/*
 * Holds a script's exit code, stdout text and stderr text, and serializes them as a Hadoop
 * Writable in the fixed order exit code, output, errMsg. readFields must read in the same order
 * that write uses.
 */
package com.huawei.flume.scriptexecutor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;

public class ScriptExecutionResult implements Writable {

    private int exitCode;
    private String output;
    private String errMsg;

    /**
     * An empty instance, filled later by readFields when it is deserialized.
     */
    public ScriptExecutionResult() {}

    public ScriptExecutionResult(int exitCode, String output, String errMsg) {
        this.exitCode = exitCode;
        this.output = output;
        this.errMsg = errMsg;

    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }

    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public String toString() {
        return "ScriptExecutionResult [exitCode=" + exitCode + ", output=" + output + ", errMsg="
                + errMsg + "]";
    }

    @Override
    public void readFields(DataInput dataInput) throws IOException {
        // Reads the fields in the same order write emits them; changing the order in one method
        // alone would break reading.
        exitCode = dataInput.readInt();
        output = WritableUtils.readString(dataInput);
        errMsg = WritableUtils.readString(dataInput);

    }

    @Override
    public void write(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(exitCode);
        WritableUtils.writeString(dataOutput, output);
        WritableUtils.writeString(dataOutput, errMsg);
    }

}
