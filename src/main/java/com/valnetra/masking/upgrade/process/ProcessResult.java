/*
 * The outcome of a command run by ProcessExecutor: the text it printed.
 */
package com.valnetra.masking.upgrade.process;

/**
 * The output of a finished command, its standard output and standard error together.
 */
public final class ProcessResult {

    private final String output;

    ProcessResult(String output) {
        this.output = output;
    }

    public String getOutput() {
        return output;
    }
}
