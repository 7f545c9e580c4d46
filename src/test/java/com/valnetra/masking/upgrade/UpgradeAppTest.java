/*
 * Runs the whole tool through UpgradeApp.main on an installation built under a temporary
 * directory, with a release zip holding a new jar and a config template, then checks the files
 * left behind. One test limits the run to two steps with --step and the other runs every step with
 * --skip-start. Both expect one backup folder and a replaced jar. They differ in whether the
 * config was merged.
 */
package com.valnetra.masking.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpgradeAppTest {

    /** A jar name that no process on the machine carries, so the stop step finds nothing to stop. */
    private static final String JAR = "upgrade-app-test.jar";

    @TempDir
    Path dir;

    @Test
    void runsOnlyTheStepsNamedByStep() throws Exception {
        // Home is dir/app, so the backup folder is expected at dir/backup, beside home.
        Path home = installation();
        // The template adds a key b that the installation lacks, so a merge would show up as an
        // extra b: 2 line.
        Path release = TestFiles.zip(dir.resolve("release.zip"), JAR, "new jar", "conf/application.yml", "a: 1\nb: 2\n");

        UpgradeApp.main(new String[] {"--home", home.toString(), "--release", release.toString(), "--jar-name", JAR,
                "--step", "BACKUP_CURRENT_INSTALLATION,EXTRACT_NEW_RELEASE"});

        // One entry under backup means the backup step ran once and made one folder.
        assertEquals(1, dir.resolve("backup").toFile().list().length);
        assertEquals("new jar", TestFiles.read(home.resolve(JAR)));
        // Neither the merge nor the start ran: the config is untouched and start made no logs/.
        assertEquals("a: 5\n", TestFiles.read(home.resolve("conf/application.yml")));
        assertFalse(home.resolve("logs").toFile().exists());
    }

    @Test
    void upgradesWholeInstallationAndLeavesItStoppedWithSkipStart() throws Exception {
        Path home = installation();
        Path release = TestFiles.zip(dir.resolve("release.zip"), JAR, "new jar", "conf/application.yml", "a: 1\nb: 2\n");

        UpgradeApp.main(new String[] {"--home", home.toString(), "--release", release.toString(), "--jar-name", JAR,
                "--skip-start"});

        File[] backups = dir.resolve("backup").toFile().listFiles();
        assertEquals(1, backups.length);
        // The backup holds the old jar, so the backup was taken before extraction replaced it.
        assertEquals("old jar", TestFiles.read(backups[0].toPath().resolve(JAR)));
        assertEquals("new jar", TestFiles.read(home.resolve(JAR)));
        // The installed a: 5 wins over the template's a: 1, and the template's new key b is
        // appended.
        assertEquals("a: 5\nb: 2\n", TestFiles.read(home.resolve("conf/application.yml")));
        assertFalse(home.resolve("logs").toFile().exists());
    }

    /**
     * Builds dir/app with an old jar named JAR and a config holding only a: 5.
     */
    private Path installation() throws Exception {
        Path home = dir.resolve("app");
        TestFiles.write(home.resolve(JAR), "old jar");
        TestFiles.write(home.resolve("conf/application.yml"), "a: 5\n");
        return home;
    }
}
