/*
 * Checks UpgradeOptions.parse on a full command line and on faulty ones. The first test checks the
 * derived paths, which come back absolute and normalized, with backup and temp placed beside home,
 * and the step list parsed without regard to case. The second test checks only the start of each
 * error message, one bad line at a time.
 */
package com.valnetra.masking.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.masking.upgrade.exceptions.UpgradeException;
import com.valnetra.masking.upgrade.steps.StepName;

import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class UpgradeOptionsTest {

    @Test
    void parsesEveryOption() throws UpgradeException {
        // The x/.. in --home shows the path is normalized, and --step mixes lower case with a
        // space after the comma.
        UpgradeOptions options = UpgradeOptions.parse(new String[] {
                "--release", "rel/new.zip", "--home", "base/x/../app",
                "--jar-name", "custom.jar", "--service-name", "svc",
                "--stop-timeout-seconds", "5", "--start-timeout-seconds", "7",
                "--skip-start", "--step", "extract_new_release, STOP_APPLICATION"});

        assertEquals(Paths.get("base/app").toAbsolutePath(), options.getHomeDir());
        assertEquals(Paths.get("rel/new.zip").toAbsolutePath(), options.getReleaseZip());
        // Backup and temp come from home's parent, so home base/app gives base/backup and
        // base/temp.
        assertEquals(Paths.get("base/backup").toAbsolutePath(), options.getBackupDir());
        assertEquals(Paths.get("base/temp").toAbsolutePath(), options.getTempDir());
        assertEquals("custom.jar", options.getJarName());
        assertEquals("svc", options.getServiceName());
        assertEquals(5, options.getStopTimeoutSeconds());
        assertEquals(7, options.getStartTimeoutSeconds());
        assertTrue(options.isSkipStart());
        // Steps come back in the order given, although the allowed list in the error message
        // starts with STOP_APPLICATION.
        assertEquals(Arrays.asList(StepName.EXTRACT_NEW_RELEASE, StepName.STOP_APPLICATION), options.getSteps());
    }

    @Test
    void rejectsBadCommandLines() {
        assertMessage("Missing required argument: --home", "--release", "r.zip");
        assertMessage("Unknown argument: --verbose", "--home", "app", "--release", "r.zip", "--verbose");
        // Timeouts must be plain integers, so a unit suffix such as 60s is refused.
        assertMessage("Invalid integer value for --stop-timeout-seconds: 60s",
                "--home", "app", "--release", "r.zip", "--stop-timeout-seconds", "60s");
        // Only a prefix is compared because the allowed list goes on past STOP_APPLICATION.
        assertMessage("Invalid value for --step: BACKUP (allowed: STOP_APPLICATION",
                "--home", "app", "--release", "r.zip", "--step", "BACKUP");
        // A flag that takes a value fails when it is the last argument.
        assertMessage("Missing value for argument: --jar-name", "--home", "app", "--release", "r.zip", "--jar-name");
        // Backup and temp sit under home's parent, and a root has no parent.
        assertMessage("--home must not be a filesystem root", "--home", "/", "--release", "r.zip");
    }

    /**
     * Expects parse to throw an UpgradeException whose message starts with the given text, and
     * shows the full message on failure.
     */
    private static void assertMessage(String expectedStart, String... args) {
        UpgradeException e = assertThrows(UpgradeException.class, () -> UpgradeOptions.parse(args));
        assertTrue(e.getMessage().startsWith(expectedStart), e.getMessage());
    }
}
