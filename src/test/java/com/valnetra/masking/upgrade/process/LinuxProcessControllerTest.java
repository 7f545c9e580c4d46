/*
 * Runs the Linux process controller against a real JVM. The test builds an installation with
 * stubs/make-layout.sh and launches MaskingApp itself with an extra jar on its classpath. It then
 * has the controller stop the app and start it again. It checks that stop ends the first process
 * and records the extra classpath entries in .masking_upgrade_extra_jars. It also checks that
 * start runs a process with the same classpath. The finally block stops whatever is still running.
 */
package com.valnetra.masking.upgrade.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.masking.upgrade.TestFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stops and starts the stand-in of the masking application that stubs/make-layout.sh builds. */
class LinuxProcessControllerTest {

    /**
     * The default jar name the controller looks for, since the options here give no --jar-name.
     */
    private static final String JAR = "data-masking-1.0-SNAPSHOT.jar";

    @TempDir
    Path dir;

    @Test
    void stopsAndStartsApplicationKeepingItsExtraJar() throws Exception {
        // The layout script must exit with 0, and it is expected to leave the jar and
        // conf/application.yml under dir/app.
        assertEquals(0, new ProcessBuilder("bash", "stubs/make-layout.sh", dir.toString()).inheritIO().start().waitFor());
        Path home = dir.resolve("app");
        Path extraJar = home.resolve("lib/extra.jar");
        Files.createDirectories(extraJar.getParent());
        // Any valid zip works as a classpath entry; only its place on the classpath matters.
        TestFiles.zip(extraJar, "x.txt", "x");
        // Entries are joined with ':' as on Linux, with the main jar first and the extra jar after
        // it.
        String classpath = home.resolve(JAR) + ":" + extraJar;
        Process first = new ProcessBuilder("java", "-cp", classpath,
                "com.valnetra.masking.MaskingApp", "server", home.resolve("conf/application.yml").toString())
                .redirectOutput(dir.resolve("first.log").toFile()).redirectErrorStream(true).start();
        ProcessController controller = ProcessControllerFactory.create(TestFiles.options(home, dir.resolve("r.zip")));
        try {
            controller.stop(30);
            // The first process must end within five seconds of stop returning.
            assertTrue(first.waitFor(5, TimeUnit.SECONDS));
            // Stop writes each classpath entry other than the main jar, one per line, for start to
            // restore.
            assertEquals(extraJar + "\n", TestFiles.read(home.resolve(".masking_upgrade_extra_jars")));

            controller.start(30);
            assertTrue(controller.isRunning());
            // The trailing space makes the whole classpath, not just a prefix of it, follow -cp in
            // the running command line.
            assertTrue(ProcessExecutor.run(Arrays.asList("ps", "-ef")).getOutput().contains("-cp " + classpath + " "));
        } finally {
            // destroy covers a first process that stop left alive, and the second stop ends the
            // process that start launched.
            first.destroy();
            controller.stop(30);
        }
        assertFalse(controller.isRunning());
    }
}
