package com.valnetra.masking.upgrade.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valnetra.masking.upgrade.TestFiles;
import com.valnetra.masking.upgrade.exceptions.UpgradeException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * Takes the Windows path against the stand-ins of sc and net in stubs/windows, which the build puts
 * first on the PATH of the tests with their state kept under SERVICE_STATE_DIR.
 */
class WindowsProcessControllerTest {

    @Test
    void stopsAndStartsServiceAndFailsForUnknownOne() throws Exception {
        Path state = Paths.get(System.getenv("SERVICE_STATE_DIR")).resolve("masking_test");
        TestFiles.write(state, "4\n");
        // JDK 17 reads os.name when it first starts a process, so one is started before it is set.
        ProcessExecutor.run(Collections.singletonList("true"));
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows Server 2019");
        try {
            Path release = Paths.get("r.zip");
            ProcessController controller = ProcessControllerFactory.create(
                    TestFiles.options(Paths.get("app"), release, "--service-name", "masking_test"));

            controller.stop(10);
            assertEquals("1\n", TestFiles.read(state));
            assertFalse(controller.isRunning());
            controller.start(10);
            assertEquals("4\n", TestFiles.read(state));
            assertTrue(controller.isRunning());

            ProcessController unknown = ProcessControllerFactory.create(
                    TestFiles.options(Paths.get("app"), release, "--service-name", "no_such_service"));
            UpgradeException e = assertThrows(UpgradeException.class, () -> unknown.stop(10));
            assertTrue(e.getMessage().startsWith("Could not determine state of service no_such_service"), e.getMessage());
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
