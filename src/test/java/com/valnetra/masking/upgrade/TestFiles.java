package com.valnetra.masking.upgrade;

import com.valnetra.masking.upgrade.exceptions.UpgradeException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Files and options for the tests: installations and release zips made on the spot. */
public final class TestFiles {

    private TestFiles() {
    }

    public static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** Writes a zip whose entries are given as name, content pairs. */
    public static Path zip(Path zip, String... namesAndContents) throws IOException {
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return zip;
    }

    /** The options the tool parses for this home and release, followed by any further arguments. */
    public static UpgradeOptions options(Path home, Path release, String... more) throws UpgradeException {
        List<String> args = new ArrayList<>(Arrays.asList(Flag.HOME.toString(), home.toString(),
                Flag.RELEASE.toString(), release.toString()));
        args.addAll(Arrays.asList(more));
        return UpgradeOptions.parse(args.toArray(new String[0]));
    }
}
