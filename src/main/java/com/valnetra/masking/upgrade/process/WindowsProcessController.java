/*
 * Controls the application through the Windows service manager. Every state check runs sc query
 * and reads the numeric state from its output. stop and start issue net stop or net start only
 * when the service is not already in the target state, then poll the same query until it reaches
 * that state.
 */
package com.valnetra.masking.upgrade.process;

import com.valnetra.masking.upgrade.exceptions.UpgradeException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the application when it runs as a Windows service, identified by its service name,
 * using {@code sc query} / {@code net start} / {@code net stop}.
 */
public class WindowsProcessController implements ProcessController {

    private static final Logger logger = LoggerFactory.getLogger(WindowsProcessController.class);

    // Windows service states reported by 'sc query'.
    private static final int STATE_STOPPED = 1;
    private static final int STATE_RUNNING = 4;

    /**
     * Matches the first "STATE : <n>" in the output with any spacing around the colon, so a line
     * such as "STATE : 4 RUNNING" yields 4.
     */
    private static final Pattern STATE_PATTERN = Pattern.compile("STATE\\s*:\\s*(\\d+)");

    private final String serviceName;

    public WindowsProcessController(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public boolean isRunning() throws UpgradeException {
        // Any state other than running, pending ones included, counts as not running.
        return queryState() == STATE_RUNNING;
    }

    @Override
    public void stop(int timeoutSeconds) throws UpgradeException {
        // The service is already stopped: there is nothing to do.
        if (queryState() == STATE_STOPPED) {
            logger.info("Service {} is already stopped, nothing to do.", serviceName);
            return;
        }

        logger.info("Stopping service {}", serviceName);
        // A service in a pending state is not STATE_STOPPED, so it still gets net stop; the
        // command's result is not inspected, and the poll decides.
        runQuiet(Arrays.asList("net", "stop", serviceName));
        Poller.waitUntil(() -> queryState() == STATE_STOPPED, timeoutSeconds,
                "Service " + serviceName + " did not stop within " + timeoutSeconds + "s");
        logger.info("Service {} stopped.", serviceName);
    }

    @Override
    public void start(int timeoutSeconds) throws UpgradeException {
        // Same symmetric case as in stop(): an already-running service needs no start.
        if (queryState() == STATE_RUNNING) {
            logger.info("Service {} is already running, nothing to do.", serviceName);
            return;
        }

        logger.info("Starting service {}", serviceName);
        // Mirrors stop: a stopped or pending service gets net start, and the poll waits for the
        // running state.
        runQuiet(Arrays.asList("net", "start", serviceName));
        Poller.waitUntil(() -> queryState() == STATE_RUNNING, timeoutSeconds,
                "Service " + serviceName + " did not start within " + timeoutSeconds + "s");
        logger.info("Service {} started.", serviceName);
    }

    private int queryState() throws UpgradeException {
        ProcessResult result;
        try {
            result = ProcessExecutor.run(Arrays.asList("sc", "query", serviceName));
        } catch (IOException | InterruptedException e) {
            throw new UpgradeException("Failed to query service " + serviceName, e);
        }
        Matcher matcher = STATE_PATTERN.matcher(result.getOutput());
        // Output without a STATE field fails the query, and inside a poll this ends the wait at
        // once instead of retrying.
        if (!matcher.find()) {
            throw new UpgradeException("Could not determine state of service " + serviceName
                    + " from output: " + result.getOutput());
        }
        return Integer.parseInt(matcher.group(1));
    }

    private void runQuiet(List<String> command) throws UpgradeException {
        try {
            ProcessExecutor.run(command);
        } catch (IOException | InterruptedException e) {
            throw new UpgradeException("Failed to run command: " + command, e);
        }
    }
}
