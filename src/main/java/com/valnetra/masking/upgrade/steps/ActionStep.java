/*
 * Declares the contract shared by every upgrade step: each step reports a fixed name and runs
 * against the shared options, signalling failure only by throwing.
 */
package com.valnetra.masking.upgrade.steps;

import com.valnetra.masking.upgrade.UpgradeOptions;
import com.valnetra.masking.upgrade.exceptions.UpgradeException;

/**
 * A single, named step of the upgrade procedure.
 * <p>
 * Each implementation represents one logical action (stop the running
 * application, back up the current installation, extract the new release,
 * merge {@code application.yml}, start the application) and is responsible
 * for reporting its outcome through thrown {@link UpgradeException}s.
 */
public interface ActionStep {
  StepName getName();

  /**
   * Returns normally on success; any problem surfaces as an exception instead of a status value.
   */
  void execute(UpgradeOptions options) throws UpgradeException;
}
