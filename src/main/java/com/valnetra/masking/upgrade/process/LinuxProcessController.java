/*
 * Runs the application on Linux as a background java process, found by scanning ps output for the
 * jar name. stop records the extra classpath jars of the first matching process in a marker file
 * in the install directory, sends SIGTERM to every matching pid, and polls until none remain.
 * start reads that marker back, builds a -cp or -jar launch, runs a detached shell command and
 * polls until a matching process appears. The marker file is the only state that passes from a
 * stop to a later start, even across separate runs of the tool.
 */
package com.valnetra.masking.upgrade.process;

import com.valnetra.masking.upgrade.exceptions.UpgradeException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the application on Linux.
 * <p>
 * The application jar is detected by a {@code ps -ef} match on the jar name, stopped with
 * SIGTERM, and started with {@code nohup java ...} launched detached from the controller's process.
 * <p>
 * In {@link #stop(int)} the running process is inspected and any extra classpath jars it carries
 * are recorded (see {@link #captureExtraClasspathJars(String)}); in {@link #start(int)} those
 * recorded jars are put back on the classpath of the new launch.
 */
public class LinuxProcessController implements ProcessController {

    private static final Logger logger = LoggerFactory.getLogger(LinuxProcessController.class);

    private static final String DB2_LICENSE_JAR_NAME = "db2jcc_license_cisuz.jar";

    /** The fully-qualified main class of the masking application, launched via {@code -cp}. */
    private static final String MAIN_CLASS = "com.valnetra.masking.MaskingApp";

    /**
     * File in the home directory holding the extra classpath jars, as given on its classpath,
     * detected on the running application at the last stop (one per line), so an upgrade can
     * relaunch the application with the same classpath it was started with.
     */
    private static final String EXTRA_JARS_MARKER = ".masking_upgrade_extra_jars";

    /** The pid of this tool's own JVM, whose command line may name the jar too (--jar-name). */
    private static final String OWN_PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

    private final Path installDir;
    private final String jarName;

    public LinuxProcessController(Path installDir, String jarName) {
        this.installDir = installDir;
        this.jarName = jarName;
    }

    @Override
    public boolean isRunning() throws UpgradeException {
        return !findPids().isEmpty();
    }

    @Override
    public void stop(int timeoutSeconds) throws UpgradeException {
        List<String> pids = findPids();
        if (pids.isEmpty()) {
            logger.info("No running process found for {}, nothing to stop.", jarName);
            return;
        }

        // Capture the running process's extra classpath jars before stopping it, so the relaunch
        // can restore the same classpath. Best-effort: a failure here must not prevent the stop.
        captureExtraClasspathJars(pids.get(0));

        // Every matching pid is signalled, not only the first; the kill result is not inspected,
        // because the poll below decides whether the stop worked.
        for (String pid : pids) {
            logger.info("Sending SIGTERM to pid {}", pid);
            runQuiet(Arrays.asList("kill", "-15", pid));
        }

        // findPids runs again on each poll, so a process that exits on its own also counts; the
        // message lists the pids found before signalling.
        Poller.waitUntil(() -> findPids().isEmpty(), timeoutSeconds,
                "Application did not stop within " + timeoutSeconds + "s (pids still running: " + pids + ")");
        logger.info("Application stopped.");
    }

    @Override
    public void start(int timeoutSeconds) throws UpgradeException {
        Path javaBin = resolveJavaBin();
        Path jarPath = installDir.resolve(jarName);
        Path confPath = installDir.resolve("conf").resolve("application.yml");
        Path logsDir = installDir.resolve("logs");
        try {
            Files.createDirectories(logsDir);
        } catch (IOException e) {
            throw new UpgradeException("Failed to create logs directory " + logsDir, e);
        }

        List<Path> extraJars = new ArrayList<>();
        // The entries come from the marker written at the last stop. A relative one is resolved
        // against installDir, the working directory of the launch, and an absolute one stays as it
        // is; a jar is used only when that file exists.
        for (String extraJarName : readExtraJarsMarker()) {
            Path candidate = installDir.resolve(extraJarName);
            if (Files.isRegularFile(candidate)) {
                extraJars.add(candidate);
            } else {
                logger.warn("Previously observed extra classpath jar {} is missing from {}, skipping it.", extraJarName, installDir);
            }
        }

        // The license-jar fallback applies only when no recorded jar exists on disk: a marker
        // naming an existing jar suppresses it, while a missing or empty marker lets a license jar
        // in installDir be added.
        if (extraJars.isEmpty() && Files.isRegularFile(installDir.resolve(DB2_LICENSE_JAR_NAME))) {
            extraJars.add(installDir.resolve(DB2_LICENSE_JAR_NAME));
        }

        // With extra classpath jars to restore, the application cannot be started via '-jar'
        // (which ignores any extra classpath entries): use '-cp <app jar>:<extras>' and the main
        // class directly instead.
        String jarOrClasspathArg;
        if (!extraJars.isEmpty()) {
            // Example: app jar /opt/app/x.jar plus recorded lib.jar gives -cp
            // '/opt/app/x.jar:/opt/app/lib.jar' followed by MAIN_CLASS, with the app jar always
            // first.
            StringBuilder classpath = new StringBuilder(jarPath.toString());
            for (Path extraJar : extraJars) {
                classpath.append(':').append(extraJar);
            }
            jarOrClasspathArg = "-cp " + quote(classpath.toString()) + " " + MAIN_CLASS;
            logger.info("Including extra classpath jar(s) carried over from the previous launch: {}", extraJars);
        } else {
            jarOrClasspathArg = "-jar " + quote(jarPath.toString());
        }

        // cd makes installDir the working directory; nohup and the trailing & keep java alive
        // after the shell returns; the redirect sends stdout and stderr to logs/upgrade_start.log,
        // which is why that directory is created first. Every path is quoted because it is pasted
        // into shell text.
        String command = String.format(
                "cd %s && nohup %s -Dfile.encoding=UTF-8 %s server %s > %s/upgrade_start.log 2>&1 &",
                quote(installDir.toString()), quote(javaBin.toString()), jarOrClasspathArg, quote(confPath.toString()), quote(logsDir.toString()));
        logger.info("Starting application: {}", command);
        try {
            ProcessExecutor.runShellDetached(command);
        } catch (IOException | InterruptedException e) {
            throw new UpgradeException("Failed to launch application process", e);
        }

        // The shell returns as soon as java is backgrounded, so success is judged only by a
        // matching process showing up in ps within the timeout.
        Poller.waitUntil(this::isRunning, timeoutSeconds, "Application did not start within " + timeoutSeconds + "s");
        logger.info("Application started.");
    }

    /**
     * Inspects the running application's {@code /proc/<pid>/cmdline} to discover the jars on its
     * classpath beyond the application jar itself, and persists them so the next launch can
     * restore the same classpath.
     */
    private void captureExtraClasspathJars(String pid) {
        List<String> args;
        try {
            args = readProcCmdline(pid);
        } catch (IOException e) {
            // Failures in this method are logged and swallowed, so an unreadable /proc entry or
            // marker write never blocks the stop.
            logger.warn("Could not read /proc/{}/cmdline to inspect its classpath: {}", pid, e.getMessage());
            return;
        }

        List<String> extraJarNames = extractExtraClasspathJarNames(args, jarName);
        // With no extras the marker is left untouched, so a list written by an earlier stop stays
        // for the next start.
        if (extraJarNames.isEmpty()) {
            return;
        }
        logger.info("Detected extra classpath jar(s) on the running process: {}", extraJarNames);
        try {
            // Files.write with no options creates or truncates the file, replacing any previous
            // list with one name per line.
            Files.write(installDir.resolve(EXTRA_JARS_MARKER), extraJarNames, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Failed to persist extra classpath jar(s) for the relaunch: {}", e.getMessage());
        }
    }

    /**
     * Reads {@code /proc/<pid>/cmdline}, which is a NUL-separated argument list, not space-separated.
     */
    private static List<String> readProcCmdline(String pid) throws IOException {
        byte[] raw = Files.readAllBytes(Paths.get("/proc", pid, "cmdline"));
        List<String> args = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < raw.length; i++) {
            // Example: the bytes "java\0-cp\0a.jar\0" give [java, -cp, a.jar]; consecutive NULs
            // add no empty argument, and bytes after the last NUL are not added.
            if (raw[i] == 0) {
                if (i > start) {
                    args.add(new String(raw, start, i - start, StandardCharsets.UTF_8));
                }
                start = i + 1;
            }
        }
        return args;
    }

    /**
     * Extracts the classpath jars passed via {@code -cp}/{@code -classpath}, as given there,
     * excluding the application jar itself. Returns an empty list if there are no extra classpath
     * entries.
     */
    static List<String> extractExtraClasspathJarNames(List<String> args, String mainJarName) {
        int classpathIndex = -1;
        for (int i = 0; i < args.size(); i++) {
            // Only the first -cp or -classpath is used, and only the one argument right after it.
            if (args.get(i).equals("-cp") || args.get(i).equals("-classpath")) {
                classpathIndex = i;
                break;
            }
        }
        if (classpathIndex < 0 || classpathIndex + 1 >= args.size()) {
            return Collections.emptyList();
        }

        List<String> extras = new ArrayList<>();
        // Example: "/opt/app/x.jar:/opt/app/lib/extra.jar" with main jar x.jar yields
        // [/opt/app/lib/extra.jar]; the main jar is recognised by its file name, and the empty
        // entries from "::" are skipped.
        for (String entry : args.get(classpathIndex + 1).split(":")) {
            if (entry.isEmpty()) {
                continue;
            }
            String name = Paths.get(entry).getFileName().toString();
            if (name.equals(mainJarName)) {
                continue;
            }
            extras.add(entry);
        }
        return extras;
    }

    /** Reads the extra classpath jars recorded by {@link #captureExtraClasspathJars}, or none. */
    private List<String> readExtraJarsMarker() {
        Path marker = installDir.resolve(EXTRA_JARS_MARKER);
        // A missing marker means no extras were ever recorded; read errors also give an empty
        // list, so start can go on.
        if (!Files.isRegularFile(marker)) {
            return Collections.emptyList();
        }
        try {
            return Files.readAllLines(marker, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Failed to read {}: {}", marker, e.getMessage());
            return Collections.emptyList();
        }
    }

    private Path resolveJavaBin() {
        Path bundled = installDir.resolve("java1.8_linux").resolve("bin").resolve("java");
        // Otherwise the bare name "java" is used, which the shell resolves through PATH when the
        // launch command runs.
        if (Files.isExecutable(bundled)) {
            return bundled;
        }
        logger.warn("Bundled JRE not found at {}, falling back to 'java' on PATH", bundled);
        return Paths.get("java");
    }

    private List<String> findPids() throws UpgradeException {
        ProcessResult result;
        try {
            // The full ps -ef listing is filtered below by substring, so any process whose line
            // mentions jarName counts, whatever directory it runs from, except this tool's own
            // process, which is not the application.
            result = ProcessExecutor.run(Arrays.asList("ps", "-ef"));
        } catch (IOException | InterruptedException e) {
            throw new UpgradeException("Failed to list running processes", e);
        }
        List<String> pids = new ArrayList<>();
        for (String line : result.getOutput().split("\\r?\\n")) {
            if (line.contains(jarName)) {
                // ps -ef columns: UID PID PPID C STIME TTY TIME CMD
                String[] parts = line.trim().split("\\s+");
                if (parts.length > 1 && !parts[1].equals(OWN_PID)) {
                    pids.add(parts[1]);
                }
            }
        }
        return pids;
    }

    private void runQuiet(List<String> command) throws UpgradeException {
        try {
            ProcessExecutor.run(command);
        } catch (IOException | InterruptedException e) {
            throw new UpgradeException("Failed to run command: " + command, e);
        }
    }

    /** Single-quotes a value for the shell, so no character in it is expanded or interpreted. */
    private static String quote(String value) {
        // Wraps the value in single quotes and rewrites each embedded quote as '\'' (close,
        // escaped quote, reopen): a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
