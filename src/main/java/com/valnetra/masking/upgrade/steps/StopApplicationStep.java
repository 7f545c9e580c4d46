/*
 * Stops the running application through a controller built from the options, waiting up to the
 * configured stop timeout.
 */
package com.valnetra.masking.upgrade.steps;

import com.valnetra.masking.upgrade.UpgradeOptions;
import com.valnetra.masking.upgrade.exceptions.UpgradeException;
import com.valnetra.masking.upgrade.process.ProcessController;
import com.valnetra.masking.upgrade.process.ProcessControllerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StopApplicationStep implements ActionStep {
  private static final Logger logger = LoggerFactory.getLogger(StopApplicationStep.class);

  @Override
  public StepName getName() {
    return StepName.STOP_APPLICATION;
  }

  @Override
  public void execute(UpgradeOptions options) throws UpgradeException {
    // No skip option applies here; any failure to stop is reported by the stop call as an
    // exception and is not caught.
    ProcessController controller = ProcessControllerFactory.create(options);
    controller.stop(options.getStopTimeoutSeconds());
  }
}
