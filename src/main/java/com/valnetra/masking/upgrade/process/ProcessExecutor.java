/*
 * Runs the external commands of the process controllers: run waits for a command and returns what
 * it printed; runShellDetached hands a command line to sh and returns once the shell has returned,
 * leaving whatever the line put in the background running.
 */
package com.valnetra.masking.upgrade.process;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Runs external commands for the {@link ProcessController} implementations.
 */
public final class ProcessExecutor {

    private ProcessExecutor() {
    }

    /**
     * Runs the command, waits for it to finish and returns its output (standard error merged into
     * standard output). The exit code is not checked: callers read the output or poll afterwards.
     */
    public static ProcessResult run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output;
        try (InputStream in = process.getInputStream()) {
            output = IOUtils.toString(in, Charset.defaultCharset());
        }
        process.waitFor();
        return new ProcessResult(output);
    }

    /**
     * Runs the command line with {@code sh -c} and returns when the shell returns. The shell's
     * output goes to this tool's console instead of a pipe, since a process the line puts in the
     * background may hold that pipe open long after the shell has gone.
     */
    public static void runShellDetached(String command) throws IOException, InterruptedException {
        new ProcessBuilder("sh", "-c", command).inheritIO().start().waitFor();
    }
}
