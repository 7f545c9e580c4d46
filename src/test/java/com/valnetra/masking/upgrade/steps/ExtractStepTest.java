/*
 * Checks ExtractStep. It clears temp beside home and unpacks the release zip there. It then copies
 * the configured jar found nearest the zip root over the installed jar. It refuses entries whose
 * path leaves the target, with a cause that mentions zip-slip. It fails with a fixed message when
 * the zip has no such jar.
 */
package com.valnetra.masking.upgrade.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.masking.upgrade.TestFiles;
import com.valnetra.masking.upgrade.exceptions.UpgradeException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtractStepTest {

    private static final String JAR = "data-masking-1.0-SNAPSHOT.jar";

    @TempDir
    Path dir;

    @Test
    void unpacksIntoClearedTempAndReplacesJarWithShallowestOne() throws Exception {
        Path home = dir.resolve("app");
        TestFiles.write(home.resolve(JAR), "old");
        // A leftover file shows that temp is emptied before unpacking.
        TestFiles.write(dir.resolve("temp/stale.txt"), "from an earlier run");
        // The jar appears under lib/ first and at the root second, and the root copy must win even
        // though it comes later.
        Path release = TestFiles.zip(dir.resolve("release.zip"),
                "lib/" + JAR, "deep", JAR, "top", "conf/application.yml", "a: 1\n");

        new ExtractStep().execute(TestFiles.options(home, release));

        assertEquals("top", TestFiles.read(home.resolve(JAR)));
        // The deeper copy stays only in temp.
        assertEquals("deep", TestFiles.read(dir.resolve("temp/lib/" + JAR)));
        assertEquals("a: 1\n", TestFiles.read(dir.resolve("temp/conf/application.yml")));
        assertFalse(dir.resolve("temp/stale.txt").toFile().exists());
    }

    @Test
    void refusesEntryEscapingTarget() throws Exception {
        // The entry ../escaped.txt would resolve to dir, one level above temp.
        Path release = TestFiles.zip(dir.resolve("release.zip"), JAR, "top", "../escaped.txt", "x");

        UpgradeException e = assertThrows(UpgradeException.class,
                () -> new ExtractStep().execute(TestFiles.options(dir.resolve("app"), release)));
        // The detail sits in the cause, not in the top-level message.
        assertTrue(e.getCause().getMessage().contains("zip-slip"));
        assertFalse(dir.resolve("escaped.txt").toFile().exists());
    }

    @Test
    void failsForReleaseWithoutJar() throws Exception {
        Path release = TestFiles.zip(dir.resolve("release.zip"), "conf/application.yml", "a: 1\n");

        UpgradeException e = assertThrows(UpgradeException.class,
                () -> new ExtractStep().execute(TestFiles.options(dir.resolve("app"), release)));
        // The whole message is compared, and it names the default jar.
        assertEquals("File " + JAR + " not found inside release archive", e.getMessage());
    }
}
