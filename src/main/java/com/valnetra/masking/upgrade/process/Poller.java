/*
 * Gives both controllers a single blocking wait: waitUntil checks the condition at once and again
 * after each two-second sleep, and turns a timeout, an interrupt or a condition that throws into
 * an UpgradeException.
 */
package com.valnetra.masking.upgrade.process;

import com.valnetra.masking.upgrade.exceptions.UpgradeException;

/**
 * Blocking "wait until" helper used to poll for a process state: re-check a {@link Condition}
 * every couple of seconds until it holds or a timeout elapses.
 * <p>
 * Shared by both platform controllers ({@link WindowsProcessController},
 * {@link LinuxProcessController}).
 */
final class Poller {

    /** Interval between condition re-checks. */
    private static final long POLL_INTERVAL_MS = 2000L;

    /** A check re-evaluated on each poll; returns {@code true} once the waited-for state is reached. */
    interface Condition {
        boolean isMet() throws Exception;
    }

    private Poller() {
    }

    /**
     * Waits until the {@code condition} holds.
     *
     * @throws UpgradeException with {@code timeoutMessage} if the condition did not hold within the
     *                          timeout, or if the wait is interrupted or the condition throws
     */
    static void waitUntil(Condition condition, int timeoutSeconds, String timeoutMessage) throws UpgradeException {
        // Example: a 60s timeout allows about 30 checks; with a timeout of 0 or less the loop body
        // never runs, and the timeout exception is thrown without any check.
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        try {
            while (System.currentTimeMillis() < deadline) {
                if (condition.isMet()) {
                    return;
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            throw new UpgradeException("Interrupted while waiting: " + timeoutMessage, e);
        } catch (Exception e) {
            throw new UpgradeException("Error while waiting: " + timeoutMessage, e);
        }
        throw new UpgradeException(timeoutMessage);
    }
}
