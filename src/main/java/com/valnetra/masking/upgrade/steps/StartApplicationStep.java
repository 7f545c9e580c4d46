/*
 * Starts the upgraded application through the platform process controller and waits up to the
 * configured start timeout. The skip-start option bypasses this step entirely.
 */
package com.valnetra.masking.upgrade.steps;

import com.valnetra.masking.upgrade.UpgradeOptions;
import com.valnetra.masking.upgrade.exceptions.UpgradeException;
import com.valnetra.masking.upgrade.process.ProcessController;
import com.valnetra.masking.upgrade.process.ProcessControllerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last step of the upgrade: brings the upgraded application back up,
 * unless {@code --skip-start} was requested.
 */
public class StartApplicationStep implements ActionStep {
  private static final Logger logger = LoggerFactory.getLogger(StartApplicationStep.class);

  @Override
  public StepName getName() {
    return StepName.START_APPLICATION;
  }

  @Override
  public void execute(UpgradeOptions options) throws UpgradeException {
    // Returning normally lets the upgrade finish successfully with the application still stopped.
    if (options.isSkipStart()) {
      logger.info("--skip-start requested, leaving application stopped for manual verification.");
      return;
    }
    // A new controller is built from the options on each run; any failure to start is reported by
    // the start call as an exception.
    ProcessController controller = ProcessControllerFactory.create(options);
    controller.start(options.getStartTimeoutSeconds());
  }
}
