/*
 * The one checked exception of the upgrade tool: every step, the option parser and the process
 * controllers report a failure through it, and UpgradeApp prints its message.
 */
package com.valnetra.masking.upgrade.exceptions;

/**
 * A failure of the upgrade that ends the run.
 */
public class UpgradeException extends Exception {

    public UpgradeException(String message) {
        super(message);
    }

    public UpgradeException(String message, Throwable cause) {
        super(message, cause);
    }
}
