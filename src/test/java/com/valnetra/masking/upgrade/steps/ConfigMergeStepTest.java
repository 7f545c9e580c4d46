/*
 * Checks ConfigMergeStep. It takes the release template from temp/conf/application.yml beside home
 * and writes the result to home's conf/application.yml. The cases are a merge that keeps installed
 * values and comments, a plain copy when the installation has no config, and a failure when the
 * release lacks one.
 */
package com.valnetra.masking.upgrade.steps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.masking.upgrade.TestFiles;
import com.valnetra.masking.upgrade.exceptions.UpgradeException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigMergeStepTest {

    @TempDir
    Path dir;

    @Test
    void mergesInstalledConfigIntoReleaseTemplate() throws Exception {
        TestFiles.write(dir.resolve("app/conf/application.yml"), "# site\nport: 9090\nold: x\n");
        TestFiles.write(dir.resolve("temp/conf/application.yml"), "port: 8080\nthreads: 4\n");

        new ConfigMergeStep().execute(TestFiles.options(dir.resolve("app"), dir.resolve("r.zip")));

        // Port keeps the installed 9090, threads: 4 comes from the template, old is dropped
        // because the template lacks it, and the leading comment stays.
        assertEquals("# site\nport: 9090\nthreads: 4\n", TestFiles.read(dir.resolve("app/conf/application.yml")));
    }

    @Test
    void copiesTemplateWhenInstallationHasNoConfig() throws Exception {
        // Only the template exists and home's conf directory is never created, so the step must
        // create it.
        TestFiles.write(dir.resolve("temp/conf/application.yml"), "port: 8080\n");

        new ConfigMergeStep().execute(TestFiles.options(dir.resolve("app"), dir.resolve("r.zip")));

        assertEquals("port: 8080\n", TestFiles.read(dir.resolve("app/conf/application.yml")));
    }

    @Test
    void failsWhenReleaseHasNoConfig() throws Exception {
        TestFiles.write(dir.resolve("app/conf/application.yml"), "port: 9090\n");
        // Temp exists but is empty, so the failure is about the missing file rather than a missing
        // directory.
        dir.resolve("temp").toFile().mkdirs();

        UpgradeException e = assertThrows(UpgradeException.class,
                () -> new ConfigMergeStep().execute(TestFiles.options(dir.resolve("app"), dir.resolve("r.zip"))));
        assertTrue(e.getMessage().startsWith("New release does not contain conf/application.yml"));
    }
}
