/*
 * Copies the whole installation directory into a new, timestamped subfolder of the backup
 * directory before anything is changed. It fails early if the installation is missing, and turns
 * any copy error into an upgrade failure.
 */
package com.valnetra.masking.upgrade.steps;

import com.valnetra.masking.upgrade.UpgradeOptions;
import com.valnetra.masking.upgrade.exceptions.UpgradeException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupStep implements ActionStep {
  private static final Logger logger = LoggerFactory.getLogger(BackupStep.class);
  private static final String TIMESTAMP_PATTERN = "ddMMyyyy_HHmm";

  @Override
  public StepName getName() {
    return StepName.BACKUP_CURRENT_INSTALLATION;
  }

  @Override
  public void execute(UpgradeOptions options) throws UpgradeException {
    Path homeDir = options.getHomeDir();
    // Checked before the timestamp is made, so a missing home never leaves an empty backup folder
    // behind.
    if (!Files.isDirectory(homeDir)) {
      throw new UpgradeException("Installation directory not found: " + homeDir);
    }

    // The pattern stops at minutes, so two runs within one minute resolve to the same backup
    // folder name.
    String timestamp = new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date());
    Path backupDir = options.getBackupDir().resolve(homeDir.getFileName() + "_" + timestamp);
    try {
      // Only the parent backup root is created here; the copy itself creates the timestamped
      // folder.
      Files.createDirectories(options.getBackupDir());
      FileUtils.copyDirectory(homeDir.toFile(), backupDir.toFile());
    }
    catch (IOException e) {
      throw new UpgradeException("Failed to backup " + homeDir + " to " + backupDir, e);
    }
    logger.info("Backed up {} to {}", homeDir, backupDir);
  }
}
