/*
 * Runs the upgrade: parses the arguments, builds the fixed sequence of five steps, optionally
 * narrows it to the steps named by --step, and executes them in order against the shared options
 * object. A parse error prints usage and exits with status 1. The first step that throws also
 * exits with status 1, so no later step runs after a failure.
 */
package com.valnetra.masking.upgrade;

import com.valnetra.masking.upgrade.exceptions.UpgradeException;
import com.valnetra.masking.upgrade.steps.ActionStep;
import com.valnetra.masking.upgrade.steps.BackupStep;
import com.valnetra.masking.upgrade.steps.ConfigMergeStep;
import com.valnetra.masking.upgrade.steps.ExtractStep;
import com.valnetra.masking.upgrade.steps.StartApplicationStep;
import com.valnetra.masking.upgrade.steps.StepName;
import com.valnetra.masking.upgrade.steps.StopApplicationStep;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the data masking upgrade tool.
 * <p>
 * The tool drives the upgrade of the new release over the current installation:
 * <ol>
 *   <li>stop the running application</li>
 *   <li>back up the current installation</li>
 *   <li>extract the new distribution over the installation</li>
 *   <li>merge the running configuration into the freshly-shipped configuration files</li>
 *   <li>start the new version</li>
 * </ol>
 * The {@code --step} option restricts the run to the named steps.
 */
public class UpgradeApp {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeApp.class);

    public static void main(String[] args) {
        UpgradeOptions options;
        try {
            options = UpgradeOptions.parse(args);
        } catch (UpgradeException e) {
            logger.error(e.getMessage());
            printUsage();
            System.exit(1);
            // Unreachable after System.exit, but it lets the compiler treat options as definitely
            // assigned below.
            return;
        }

        // The order of this list is the execution order: stop before backup and extract, config
        // merge after extract, and start last.
        List<ActionStep> steps = Arrays.asList(
                new StopApplicationStep(),
                new BackupStep(),
                new ExtractStep(),
                new ConfigMergeStep(),
                new StartApplicationStep()
        );

        // Filtering keeps this list's order, not the --step order, and a step runs once even if
        // named twice: --step START_APPLICATION,STOP_APPLICATION still stops first, then starts.
        if (options.getSteps() != null) {
            steps = steps.stream()
                    .filter(step -> options.getSteps().contains(step.getName()))
                    .collect(Collectors.toList());
        }

        for (ActionStep step : steps) {
            logger.info("=== {} ===", step.getName());
            try {
                step.execute(options);
            } catch (UpgradeException e) {
                // The exception is passed last so the logger prints its stack trace alongside the
                // message.
                logger.error("Upgrade failed at step '{}': {}", step.getName(), e.getMessage(), e);
                System.exit(1);
                return;
            }
        }

        logger.info("Upgrade completed successfully.");
    }

    /**
     * The flag tokens come from Flag and the allowed step names from StepName, so the usage text
     * follows those enums when constants are added.
     */
    private static void printUsage() {
        System.err.println("Usage: java -jar masking-upgrade.jar " + Flag.HOME + " <install dir> "
                + Flag.RELEASE + " <path to release zip>\n"
                + "Optional: " + Flag.JAR_NAME + " <name> (default data-masking-1.0-SNAPSHOT.jar)\n          "
                + Flag.SERVICE_NAME + " <name> (default acc_masking, Windows only)\n          "
                + Flag.STOP_TIMEOUT_SECONDS + " <seconds> (default 60)\n          "
                + Flag.START_TIMEOUT_SECONDS + " <seconds> (default 60)\n          "
                + Flag.SKIP_START + " (leave the application stopped after upgrade)\n          "
                + Flag.STEP + " <name>[,<name>...] (run only these steps, e.g. "
                + StepName.EXTRACT_NEW_RELEASE.name() + " or "
                + StepName.STOP_APPLICATION.name() + "," + StepName.START_APPLICATION.name()
                + "; allowed: "
                + Arrays.stream(StepName.values()).map(Enum::name).collect(Collectors.joining(", "))
                + ")");
    }
}
