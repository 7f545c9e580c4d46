/*
 * Checks YamlMergeUtils.merge(template, current, report), which reshapes the installed text to the
 * template's keys. Installed values, comments and indentation are kept, keys found only in the
 * template are added with their template values, and keys found only in the installation are
 * dropped. Each addition or removal goes into the report as a dotted path. Other tests cover a
 * blank installed section, record lists matched by their first field, CRLF endings and a last line
 * without a newline.
 */
package com.valnetra.masking.upgrade.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class YamlMergeUtilsTest {

    @Test
    void keepsInstalledValuesAndCommentsAddsNewKeysAndDropsRemovedOnes() {
        String template = "server:\n  port: 8080\n  threads: 4\nlogging: info\n";
        // The installed text indents by four spaces against the template's two.
        String current = "# site settings\nserver:\n    # changed here\n    port: 9090 # http\n    legacy: true\nold: x\n";
        YamlMergeUtils.MergeReport report = YamlMergeUtils.newReport();

        String merged = YamlMergeUtils.merge(template, current, report);

        // Threads is added under port with the installed four-space indent, not the template's
        // two.
        assertEquals("# site settings\nserver:\n    # changed here\n    port: 9090 # http\n    threads: 4\n"
                + "logging: info\n", merged);
        // Both lists give dotted paths in document order.
        assertEquals(Arrays.asList("server.threads", "logging"), report.getAddedKeys());
        assertEquals(Arrays.asList("server.legacy", "old"), report.getRemovedKeys());
    }

    @Test
    void blankInstalledSectionTakesTemplateSection() {
        YamlMergeUtils.MergeReport report = YamlMergeUtils.newReport();

        // Db: with no children counts as blank, so the template's whole db section is taken and db
        // is reported as added.
        String merged = YamlMergeUtils.merge("a: 1\ndb:\n  url: x\n", "db:\na: 2\n", report);

        // The output follows template order, so a moves ahead of db while keeping its installed
        // value 2.
        assertEquals("a: 2\ndb:\n  url: x\n", merged);
        assertEquals(Collections.singletonList("db"), report.getAddedKeys());
    }

    @Test
    void mergesRecordListsByFirstField() {
        String template = "l:\n- name: a\n  v: 1\n- name: c\n  # set\n  v: 3\n";
        String current = "l:\n  - name: a\n    v: 9\n  - name: b\n    v: 2\n";
        YamlMergeUtils.MergeReport report = YamlMergeUtils.newReport();

        String merged = YamlMergeUtils.merge(template, current, report);

        // Items match on their first field's value: a keeps the installed v: 9, b is dropped, and
        // c comes from the template with its comment, indented like the installed list.
        assertEquals("l:\n  - name: a\n    v: 9\n  - name: c\n    # set\n    v: 3\n", merged);
        assertEquals(Collections.singletonList("l.c"), report.getAddedKeys());
        assertEquals(Collections.singletonList("l.b"), report.getRemovedKeys());
    }

    @Test
    void keepsCrlfLineEndings() {
        // Added lines take the installed CRLF endings even though the template uses LF.
        String merged = YamlMergeUtils.merge("a: 1\nb: 3\n", "a: 2\r\n", YamlMergeUtils.newReport());

        assertEquals("a: 2\r\nb: 3\r\n", merged);
    }

    @Test
    void startsAddedKeyOnNewLineAfterLastLineWithoutNewline() {
        // The installed text ends at b: 2 with no newline, so the added c must start on a new line
        // and end with a newline.
        String merged = YamlMergeUtils.merge("a: 1\nb: 3\nc: 4\n", "a: 1\nb: 2", YamlMergeUtils.newReport());

        assertEquals("a: 1\nb: 2\nc: 4\n", merged);
    }
}
