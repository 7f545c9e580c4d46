/*
 * Turns the raw argument array into an options object. parse walks the tokens once and stores each
 * flag's value over its default, then checks that the two required paths were given and makes them
 * absolute and normalized. The upgrade steps read the result through getters, and the backup and
 * temp paths are computed from the home directory on each call rather than stored. Any bad input,
 * such as an unknown token, a missing or non-numeric value or a bad step name, ends parsing with
 * an UpgradeException.
 */
package com.valnetra.masking.upgrade;

import com.valnetra.masking.upgrade.exceptions.UpgradeException;
import com.valnetra.masking.upgrade.steps.StepName;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Parsed command-line options for the upgrade tool.
 * <p>
 * Required:
 * <ul>
 * <li><code>{@link Flag#HOME} &lt;install dir&gt;</code> — the currently-installed application directory</li>
 * <li><code>{@link Flag#RELEASE} &lt;path to release zip&gt;</code> — the new distribution zip</li>
 * </ul>
 * Optional:
 * <ul>
 * <li><code>{@link Flag#JAR_NAME} &lt;name&gt;</code> — application jar name (default {@value #DEFAULT_JAR_NAME})</li>
 * <li><code>{@link Flag#SERVICE_NAME} &lt;name&gt;</code> — Windows service name (default {@value #DEFAULT_SERVICE_NAME})</li>
 * <li><code>{@link Flag#STOP_TIMEOUT_SECONDS} &lt;seconds&gt;</code> — stop timeout (default {@value #DEFAULT_TIMEOUT_SECONDS})</li>
 * <li><code>{@link Flag#START_TIMEOUT_SECONDS} &lt;seconds&gt;</code> — start timeout (default {@value #DEFAULT_TIMEOUT_SECONDS})</li>
 * <li><code>{@link Flag#SKIP_START}</code> — leave the application stopped after the upgrade (no restart)</li>
 * <li><code>{@link Flag#STEP} &lt;name&gt;[,&lt;name&gt;...]</code> — run only the named upgrade step(s)
 *     (e.g. {@code EXTRACT_NEW_RELEASE} or {@code STOP_APPLICATION,START_APPLICATION})</li>
 * </ul>
 * The {@code backup} and {@code temp} directories are derived from the home directory's parent,
 * so they are not configurable.
 */
public class UpgradeOptions {

    private static final String DEFAULT_JAR_NAME = "data-masking-1.0-SNAPSHOT.jar";
    private static final String DEFAULT_SERVICE_NAME = "acc_masking";
    private static final int DEFAULT_TIMEOUT_SECONDS = 60;

    private Path homeDir;
    private Path releaseZip;
    private String jarName = DEFAULT_JAR_NAME;
    private String serviceName = DEFAULT_SERVICE_NAME;
    private int stopTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
    private int startTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
    private boolean skipStart = false;
    /**
     * Null means no --step was given and every step runs; parseSteps never returns null.
     */
    private List<StepName> steps = null;

    /**
     * Backup directory, a sibling of the home directory ({@code <parent>/backup}).
     */
    public Path getBackupDir() {
        // For a home of /opt/masking/app this gives /opt/masking/backup; homeDir must already be
        // set by parse.
        return homeDir.getParent().resolve("backup");
    }

    /**
     * Temp directory, a sibling of the home directory ({@code <parent>/temp}). The parent is
     * guaranteed to exist, since {@link #parse(String[])} rejects a home directory with no parent.
     */
    public Path getTempDir() {
        return homeDir.getParent().resolve("temp");
    }

    public static UpgradeOptions parse(String[] args) throws UpgradeException {
        UpgradeOptions options = new UpgradeOptions();
        String home = null;
        String release = null;

        // Each flag that takes a value advances i past it with ++i, so the value is never re-read
        // as a flag; a repeated flag simply overwrites the earlier value.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            Flag flag = Flag.fromArg(arg);
            if (flag == null) {
                throw new UpgradeException("Unknown argument: " + arg);
            }
            switch (flag) {
                case HOME:
                    // requireValue takes whatever token comes next, even another flag: "--home
                    // --release x" sets home to "--release", then fails on "x" as an unknown
                    // argument.
                    home = requireValue(args, ++i, flag);
                    break;
                case RELEASE:
                    release = requireValue(args, ++i, flag);
                    break;
                case JAR_NAME:
                    options.jarName = requireValue(args, ++i, flag);
                    break;
                case SERVICE_NAME:
                    options.serviceName = requireValue(args, ++i, flag);
                    break;
                case STOP_TIMEOUT_SECONDS:
                    options.stopTimeoutSeconds = parseInt(requireValue(args, ++i, flag), flag);
                    break;
                case START_TIMEOUT_SECONDS:
                    options.startTimeoutSeconds = parseInt(requireValue(args, ++i, flag), flag);
                    break;
                case SKIP_START:
                    options.skipStart = true;
                    break;
                case STEP:
                    options.steps = parseSteps(requireValue(args, ++i, flag), flag);
                    break;
                default:
                    // Reached only if a Flag constant has no case here.
                    throw new UpgradeException("Unhandled argument: " + flag);
            }
        }

        // The required values are checked after the loop, so they may appear in any position.
        if (home == null) {
            throw new UpgradeException("Missing required argument: " + Flag.HOME + " <install directory>");
        }
        if (release == null) {
            throw new UpgradeException("Missing required argument: " + Flag.RELEASE + " <path to release zip>");
        }

        // Relative paths resolve against the working directory, and normalize removes dot
        // segments: "app/../inst" run from /opt becomes /opt/inst.
        options.homeDir = Paths.get(home).toAbsolutePath().normalize();
        if (options.homeDir.getParent() == null) {
            // backup/ and temp/ are derived as siblings of the home dir (see getBackupDir /
            // getTempDir), which is only possible if the home dir is not a filesystem root.
            throw new UpgradeException(Flag.HOME
                    + " must not be a filesystem root (a parent directory is needed to hold backup/temp): "
                    + options.homeDir);
        }
        options.releaseZip = Paths.get(release).toAbsolutePath().normalize();
        return options;
    }

    private static String requireValue(String[] args, int index, Flag flag) throws UpgradeException {
        // index is already past the flag, so a flag given as the last token, such as a trailing
        // "--jar-name", fails here.
        if (index >= args.length) {
            throw new UpgradeException("Missing value for argument: " + flag);
        }
        return args[index];
    }

    private static int parseInt(String value, Flag flag) throws UpgradeException {
        try {
            // Any int is accepted, zero and negative included; text like "60s" or a number beyond
            // the int range becomes an UpgradeException.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new UpgradeException("Invalid integer value for " + flag + ": " + value);
        }
    }

    /** Parses a comma-separated list of step names, e.g. {@code "STOP_APPLICATION,START_APPLICATION"}. */
    private static List<StepName> parseSteps(String value, Flag flag) throws UpgradeException {
        List<StepName> result = new ArrayList<>();
        // String.split drops trailing empty tokens, so "STOP_APPLICATION," yields one step, while
        // "A,,B" or " , B" hits the empty-name check; a value made only of commas yields an empty
        // list, and then no step runs.
        for (String token : value.split(",")) {
            String trimmed = token.trim();
            if (trimmed.isEmpty()) {
                throw new UpgradeException("Invalid value for " + flag + ": " + value + " (empty step name)");
            }
            // Duplicates are kept in the list; UpgradeApp only tests membership, so a step named
            // twice still runs once.
            result.add(parseStep(trimmed, flag));
        }
        return result;
    }

    /** Parses a single step name, matching case-insensitively against {@link StepName}. */
    private static StepName parseStep(String value, Flag flag) throws UpgradeException {
        for (StepName name : StepName.values()) {
            // With equalsIgnoreCase, "extract_new_release" selects EXTRACT_NEW_RELEASE; the first
            // matching constant is returned.
            if (name.name().equalsIgnoreCase(value)) {
                return name;
            }
        }

        // When nothing matches, the message lists every constant name so the user sees the allowed
        // spellings.
        String allowed = Arrays.stream(StepName.values())
                .map(Enum::name)
                .collect(Collectors.joining(", "));
        throw new UpgradeException("Invalid value for " + flag + ": " + value + " (allowed: " + allowed + ")");
    }

    public Path getHomeDir() {
        return homeDir;
    }

    public Path getReleaseZip() {
        return releaseZip;
    }

    public String getJarName() {
        return jarName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public int getStopTimeoutSeconds() {
        return stopTimeoutSeconds;
    }

    public int getStartTimeoutSeconds() {
        return startTimeoutSeconds;
    }

    public boolean isSkipStart() {
        return skipStart;
    }

    public List<StepName> getSteps() {
        return steps;
    }
}
