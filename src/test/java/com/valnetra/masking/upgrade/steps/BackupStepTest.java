/*
 * Checks BackupStep. It copies home into dir/backup under a folder named after home with a
 * ddMMyyyy_HHmm timestamp. It fails, creating nothing, when home does not exist.
 */
package com.valnetra.masking.upgrade.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.masking.upgrade.TestFiles;
import com.valnetra.masking.upgrade.exceptions.UpgradeException;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupStepTest {

    @TempDir
    Path dir;

    @Test
    void copiesHomeIntoTimestampedBackupFolder() throws Exception {
        Path home = dir.resolve("app");
        TestFiles.write(home.resolve("conf/application.yml"), "a: 1\n");

        // Timestamps are taken just before and just after the run, so the test still passes if the
        // minute turns during the backup.
        String before = timestamp();
        new BackupStep().execute(TestFiles.options(home, dir.resolve("r.zip")));
        String after = timestamp();

        String[] backups = dir.resolve("backup").toFile().list();
        assertEquals(1, backups.length);
        assertTrue(Arrays.asList("app_" + before, "app_" + after).contains(backups[0]), backups[0]);
        // Files are copied with their paths relative to home kept.
        assertEquals("a: 1\n", TestFiles.read(dir.resolve("backup").resolve(backups[0]).resolve("conf/application.yml")));
    }

    @Test
    void failsForMissingHome() {
        UpgradeException e = assertThrows(UpgradeException.class,
                () -> new BackupStep().execute(TestFiles.options(dir.resolve("missing"), dir.resolve("r.zip"))));
        assertTrue(e.getMessage().startsWith("Installation directory not found"));
        // A failed backup leaves no backup directory behind.
        assertFalse(dir.resolve("backup").toFile().exists());
    }

    private static String timestamp() {
        // Minute resolution, matching the pattern the folder name is expected to use.
        return new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
    }
}
