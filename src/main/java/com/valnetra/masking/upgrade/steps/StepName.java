/*
 * Names the upgrade steps and gives each a readable label for display.
 */
package com.valnetra.masking.upgrade.steps;

/**
 * The steps of the upgrade. {@code toString()} returns the human-readable name.
 */
public enum StepName {
  STOP_APPLICATION("Stop application"),
  BACKUP_CURRENT_INSTALLATION("Backup current installation"),
  EXTRACT_NEW_RELEASE("Extract new release"),
  MERGE_APPLICATION_YML("Merge application.yml"),
  START_APPLICATION("Start application");

  private final String displayName;

  StepName(String displayName) {
    this.displayName = displayName;
  }

  /**
   * Only toString is overridden; name() and valueOf still use the constant identifiers, not the
   * labels.
   */
  @Override
  public String toString() {
    return displayName;
  }
}
