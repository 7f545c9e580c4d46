/*
 * Reconciles the installed conf/application.yml with the one shipped in the extracted release. If
 * the installation has no config yet, the release file is copied verbatim. Otherwise both files
 * are read as UTF-8 and passed to the YAML merge helper. The result overwrites the installed file,
 * and the report's added and removed keys are then logged. It relies on the release already being
 * extracted into the temp directory.
 */
package com.valnetra.masking.upgrade.steps;

import com.valnetra.masking.upgrade.UpgradeOptions;
import com.valnetra.masking.upgrade.exceptions.UpgradeException;
import com.valnetra.masking.upgrade.utils.YamlMergeUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigMergeStep implements ActionStep {
  private static final Logger logger = LoggerFactory.getLogger(ConfigMergeStep.class);
  private static final String CONF_RELATIVE_PATH = "conf/application.yml";

  @Override
  public StepName getName() {
    return StepName.MERGE_APPLICATION_YML;
  }

  @Override
  public void execute(UpgradeOptions options) throws UpgradeException {
    Path currentYml = options.getHomeDir().resolve(CONF_RELATIVE_PATH);
    Path newYml = options.getTempDir().resolve(CONF_RELATIVE_PATH);

    // The release copy is required in both branches, so its absence is fatal even for a fresh
    // install.
    if (!Files.isRegularFile(newYml)) {
      throw new UpgradeException("New release does not contain " + CONF_RELATIVE_PATH + " (looked at " + newYml + ")");
    }

    if (!Files.isRegularFile(currentYml)) {
      try {
        FileUtils.copyFile(newYml.toFile(), currentYml.toFile());
      }
      catch (IOException e) {
        throw new UpgradeException("Failed to copy " + newYml + " to " + currentYml, e);
      }
      logger.info("Current installation had no {} - copied the release's template to {} verbatim.", CONF_RELATIVE_PATH, currentYml);
      return;
    }

    String currentContent;
    String newContent;
    try {
      currentContent = FileUtils.readFileToString(currentYml.toFile(), StandardCharsets.UTF_8);
      newContent = FileUtils.readFileToString(newYml.toFile(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UpgradeException("Failed to read application.yml files for merge", e);
    }

    YamlMergeUtils.MergeReport report = YamlMergeUtils.newReport();
    // The release template is passed first and the current file second; the report is filled as a
    // side effect and read only after the write.
    String merged = YamlMergeUtils.merge(newContent, currentContent, report);

    try {
      // Overwrites the installed file in place; this step keeps no copy of its previous content.
      FileUtils.writeStringToFile(currentYml.toFile(), merged, StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new UpgradeException("Failed to write merged application.yml to " + currentYml, e);
    }

    // The report is used only for logging here; it does not change what was written.
    if (!report.getAddedKeys().isEmpty()) {
      logger.info("New configuration keys introduced by this release (kept with template defaults): {}", report.getAddedKeys());
    }
    if (!report.getRemovedKeys().isEmpty()) {
      logger.warn("Keys present in the current application.yml but no longer part of the release template (dropped - "
                  + "review the backed-up file if any of these were intentional): {}", report.getRemovedKeys());
    }
    logger.info("Merged application.yml written to {}", currentYml);
  }
}
