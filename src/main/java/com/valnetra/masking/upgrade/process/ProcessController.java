package com.valnetra.masking.upgrade.process;

import com.valnetra.masking.upgrade.exceptions.UpgradeException;

/**
 * Controls the lifecycle of the running application being upgraded.
 * <p>
 * The upgrade tool must stop and start the application around the upgrade, but the
 * mechanism differs per platform (a Windows service vs. a Linux process). This
 * interface abstracts that, so the upgrade steps stay platform-agnostic — see
 * {@link ProcessControllerFactory} and the Windows / Linux implementations.
 */
public interface ProcessController {

    /** Returns whether the application is currently running. */
    boolean isRunning() throws UpgradeException;

    /**
     * Stops the application and waits until it is down.
     *
     * @param timeoutSeconds how long to wait for the application to stop
     */
    void stop(int timeoutSeconds) throws UpgradeException;

    /**
     * Starts the application and waits until it is up.
     *
     * @param timeoutSeconds how long to wait for the application to come up
     */
    void start(int timeoutSeconds) throws UpgradeException;
}
