/*
 * Unpacks the release archive into a freshly emptied temp directory and finds the application jar
 * inside it. The jar found nearest the top is then copied over the jar in the installation home.
 * The extracted tree stays in the temp directory, where later steps can read files such as the
 * config template.
 */
package com.valnetra.masking.upgrade.steps;

import com.valnetra.masking.upgrade.UpgradeOptions;
import com.valnetra.masking.upgrade.exceptions.UpgradeException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractStep implements ActionStep {
  private static final Logger logger = LoggerFactory.getLogger(ExtractStep.class);

  @Override
  public StepName getName() {
    return StepName.EXTRACT_NEW_RELEASE;
  }

  @Override
  public void execute(UpgradeOptions options) throws UpgradeException {
    // Checked first so a missing archive fails before the temp directory is wiped.
    if (!Files.isRegularFile(options.getReleaseZip())) {
      throw new UpgradeException("Release archive not found: " + options.getReleaseZip());
    }

    Path tempDir = options.getTempDir();
    try {
      // Clearing any earlier extraction stops stale files from being found by the jar search or
      // the config merge.
      if (Files.exists(tempDir)) {
        FileUtils.deleteDirectory(tempDir.toFile());
      }
      Files.createDirectories(tempDir);
      unzip(options.getReleaseZip(), tempDir);
    }
    catch (IOException e) {
      throw new UpgradeException("Failed to extract " + options.getReleaseZip() + " to " + tempDir, e);
    }

    // The jar name comes from the options, so a renamed jar in the archive is reported as missing.
    Path newJar = findFile(tempDir, options.getJarName())
      .orElseThrow(() -> new UpgradeException("File " + options.getJarName() + " not found inside release archive"));

    Path currentJar = options.getHomeDir().resolve(options.getJarName());
    try {
      // Replaces the installed jar directly; if the copy fails partway, the home may hold a broken
      // jar.
      Files.copy(newJar, currentJar, StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e) {
      throw new UpgradeException("Failed to copy " + newJar + " to " + currentJar, e);
    }
    logger.info("Copied new application jar to {}", currentJar);
  }

  /**
   * Streams the archive entry by entry, writing each file under the target and rejecting any entry
   * whose normalised path escapes it.
   */
  private void unzip(Path zipFile, Path targetDir) throws IOException {
    Path normalizedTarget = targetDir.normalize();
    try (InputStream fis = Files.newInputStream(zipFile); ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
        Path entryPath = normalizedTarget.resolve(entry.getName()).normalize();
        // For example, an entry named "../x" normalises to a sibling of the target, fails this
        // prefix test and aborts the whole extraction.
        if (!entryPath.startsWith(normalizedTarget)) {
          throw new IOException("Zip entry outside of target directory (zip-slip): " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(entryPath);
        }
        else {
          // Archives may list files without their folder entries, so the parent folders are
          // created on demand.
          Files.createDirectories(entryPath.getParent());
          // The copy reads only up to the end of the current entry, because the zip stream stops
          // at each entry boundary.
          Files.copy(zis, entryPath, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  private Optional<Path> findFile(Path dir, String fileName) throws UpgradeException {
    // the shallowest match wins
    try (Stream<Path> walk = Files.walk(dir)) {
      // Fewer path parts means shallower, so tempDir/app.jar beats tempDir/lib/app.jar; among
      // equal depths the walk's first match is kept.
      return walk
        .filter(Files::isRegularFile)
        .filter(path -> path.getFileName().toString().equals(fileName))
        .min(Comparator.comparingInt(Path::getNameCount));
    }
    catch (IOException ioException) {
      throw new UpgradeException("Failed to search for " + fileName + " under " + dir, ioException);
    }
  }
}
