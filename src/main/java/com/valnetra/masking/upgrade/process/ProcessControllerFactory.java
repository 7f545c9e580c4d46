/*
 * Picks the controller by host OS: Windows gets the service-based controller named by the
 * service-name option, and any other OS gets the process-based one built from the home directory
 * and jar name.
 */
package com.valnetra.masking.upgrade.process;

import com.valnetra.masking.upgrade.UpgradeOptions;
import com.valnetra.masking.upgrade.utils.SystemUtils;

/**
 * Creates the {@link ProcessController} matching the host platform (Windows service vs. Linux process).
 */
public final class ProcessControllerFactory {

    public static ProcessController create(UpgradeOptions options) {
        if (SystemUtils.isWindows()) {
            return new WindowsProcessController(options.getServiceName());
        }
        return new LinuxProcessController(options.getHomeDir(), options.getJarName());
    }

    private ProcessControllerFactory() {
    }
}
