/*
 * Merges two YAML texts by walking both parsed node trees and copying slices of the original
 * texts, located by each node's start and end marks, rather than re-serializing nodes. This keeps
 * comments, quoting and spacing intact. merge composes both documents and calls mergeMapping,
 * which recurses into block mappings and hands record lists to mergeSequence. The text helpers
 * (entryText, headerText, leadingWhitespace, reindent) turn nodes back into source slices. Every
 * recursive call shares one MergeReport, and each node must be sliced only from the text it was
 * composed from.
 */
package com.valnetra.masking.upgrade.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;
import org.yaml.snakeyaml.DumperOptions.FlowStyle;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.CollectionNode;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.SequenceNode;
import org.yaml.snakeyaml.nodes.Tag;

/**
 * Merges a newly shipped {@code application.yml} template with an existing,
 * customized {@code application.yml}.
 *
 * <p>Entries of the current file whose keys still exist in the new template are
 * copied verbatim from the current file's text, together with their preceding
 * comment lines. Keys that exist only in the new template are appended from the
 * template's text, re-indented to fit. Keys that no longer exist in the new
 * template are dropped. A blank value in the current file whose template value is
 * a mapping is replaced by the template's whole section.
 *
 * <p>Block mappings are merged recursively. Sequences are merged by identity when
 * every item is a mapping with the same unique scalar first field; matching items
 * are kept, new ones appended, stale ones dropped. Other values are copied as-is.
 *
 * <p>Additions and removals are appended to the given {@link MergeReport} as
 * dot-separated key paths.
 */
public final class YamlMergeUtils {

    /**
     * Indent step for a child mapping's keys, used only when that mapping has no first key to
     * measure from.
     */
    private static final String DEFAULT_INDENT_UNIT = "  ";

    /**
     * Accumulates the dot-separated paths of keys added and removed by a merge.
     */
    @Data
    public static final class MergeReport {
        /**
         * Caller-visible accumulators; the merge appends to them through the Lombok getters and
         * never replaces them, so the lists must be mutable.
         */
        private final List<String> addedKeys;
        private final List<String> removedKeys;

        public MergeReport(List<String> addedKeys, List<String> removedKeys) {
            this.addedKeys = addedKeys;
            this.removedKeys = removedKeys;
        }
    }

    /** A fresh, empty accumulator for a {@link #merge} call. */
    public static MergeReport newReport() {
        // Two mutable ArrayLists, because merge appends to both through the getters.
        return new MergeReport(new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * Merges {@code currentYaml} with {@code newTemplateYaml}.
     *
     * @param newTemplateYaml the freshly shipped application.yml
     * @param currentYaml     the current application.yml
     * @param report          accumulator that receives the added/removed key paths
     * @return the merged document
     */
    public static String merge(String newTemplateYaml, String currentYaml, MergeReport report) {
        // compose keeps source marks on every node, which the slicing helpers use as indexes into
        // this same string.
        Node newRoot = new Yaml().compose(new StringReader(newTemplateYaml));
        Node currentRoot = new Yaml().compose(new StringReader(currentYaml));

        // Only a mapping root on both sides can be merged; a scalar, a sequence or a null root (as
        // for an empty document) ends in the exception below.
        if ((newRoot instanceof MappingNode) && (currentRoot instanceof MappingNode)) {
            String merged = mergeMapping(
                    (MappingNode) currentRoot, (MappingNode) newRoot,
                    currentYaml, newTemplateYaml,
                    "", "", report);

            // Keep the current file's line-ending convention.
            boolean crlf = currentYaml.contains("\r\n");
            // Slices from a CRLF current file and an LF template can be mixed, so first collapse
            // everything to LF. Then, only if the current file used CRLF, expand every LF back, so
            // "a\r\nb\n" becomes "a\r\nb\r\n".
            merged = merged.replace("\r\n", "\n");
            if (crlf) {
                merged = merged.replace("\n", "\r\n");
            }
            return merged;
        }

        throw new IllegalArgumentException("application.yml must have a mapping at the document root");
    }

    private static String mergeMapping(MappingNode currentMap, MappingNode newMap,
                                       String currentText, String newText,
                                       String pathPrefix, String ownIndent,
                                       MergeReport report) {
        StringBuilder out = new StringBuilder();
        Set<String> currentKeys = new LinkedHashSet<>();

        // Pass through current keys that still exist in the new template.
        for (NodeTuple currentTuple : currentMap.getValue()) {
            String key = scalarKey(currentTuple);
            // For nested keys pathPrefix ends in a dot, giving paths such as
            // "spring.datasource.url".
            String path = pathPrefix + key;
            NodeTuple newTuple = findTuple(newMap, key);

            if (newTuple == null) {
                // Recording the key here also keeps the second loop from treating it as new,
                // although the template does not contain it anyway.
                currentKeys.add(key);
                // Key no longer exists in the new template - dropped.
                report.getRemovedKeys().add(path);
                continue;
            }

            Node currentValue = currentTuple.getValueNode();
            Node newValue = newTuple.getValueNode();

            // Because the key is not put into currentKeys, the second loop appends the template's
            // entry and reports it as added. The entry then appears after the kept keys of this
            // mapping, not in its old position.
            if (isEmpty(currentValue) && (newValue instanceof MappingNode)) {
                // Blank section in the current file - take the full section from the new template
                continue;
            }
            currentKeys.add(key);

            if ((currentValue instanceof MappingNode) && (newValue instanceof MappingNode)
                    && isBlockMappingHeader(currentText, currentTuple.getKeyNode())) {
                // Recurse only for a block-style mapping; a flow mapping (`foo: {...}`)
                // falls through to an atomic copy.
                String header = headerText(currentText, currentTuple.getKeyNode());
                MappingNode currentChild = (MappingNode) currentValue;
                // The first existing child's indent is reused so that appended keys line up with
                // their siblings.
                String childIndent = !currentChild.getValue().isEmpty()
                        ? leadingWhitespace(currentText, currentChild.getValue().get(0).getKeyNode())
                        : ownIndent + DEFAULT_INDENT_UNIT;
                String innerMerged = mergeMapping(currentChild, (MappingNode) newValue,
                        currentText, newText, path + ".", childIndent, report);
                // The header carries the key's preceding comments and its "key:" line, and the
                // recursion supplies the child lines.
                out.append(header).append(innerMerged);
            } else if ((currentValue instanceof SequenceNode) && (newValue instanceof SequenceNode)
                    && isBlockMappingHeader(currentText, currentTuple.getKeyNode())) {
                String identityKey = sameRecordIdentityKey((SequenceNode) currentValue, (SequenceNode) newValue);
                if (identityKey != null) {
                    SequenceNode currentSeq = (SequenceNode) currentValue;
                    String header = headerText(currentText, currentTuple.getKeyNode());
                    // Added items are indented like the first field key of the
                    // current list's first item.
                    String itemIndent = leadingWhitespace(currentText, firstFieldKey(currentSeq.getValue().get(0)));
                    String innerMerged = mergeSequence(currentSeq, (SequenceNode) newValue,
                            currentText, newText, identityKey, path + ".", itemIndent, report);
                    out.append(header).append(innerMerged);
                } else {
                    // Not an identifiable record list - treat the sequence as atomic.
                    out.append(entryText(currentText, currentTuple.getKeyNode(), currentValue));
                }
            } else {
                // Scalar, flow mapping, or other sequence - take the current value.
                out.append(entryText(currentText, currentTuple.getKeyNode(), currentValue));
            }
        }

        // Insert new-template keys the current file does not have yet.
        for (NodeTuple newTuple : newMap.getValue()) {
            String key = scalarKey(newTuple);
            if (currentKeys.contains(key)) {
                continue;
            }
            report.getAddedKeys().add(pathPrefix + key);
            String rawEntry = entryText(newText, newTuple.getKeyNode(), newTuple.getValueNode());
            // The template entry is shifted from its own indent to this mapping's indent. For
            // example, a key at "    " in the template becomes "  " + its text when ownIndent is "
            // ".
            String sourceIndent = leadingWhitespace(newText, newTuple.getKeyNode());
            out.append(reindent(rawEntry, sourceIndent, ownIndent));
        }

        return out.toString();
    }

    /**
     * Merges a list of records by their identity key: walks the current records
     * (kept only if present in the new template), then appends new-template
     * records the current file does not have yet.
     */
    private static String mergeSequence(SequenceNode currentSeq, SequenceNode newSeq,
                                        String currentText, String newText,
                                        String identityKey, String pathPrefix,
                                        String itemIndent, MergeReport report) {
        StringBuilder out = new StringBuilder();
        Set<String> currentIds = new LinkedHashSet<>();

        // Pass through current records that still exist in the new template.
        for (Node itemNode : currentSeq.getValue()) {
            MappingNode item = (MappingNode) itemNode;
            String id = identityValue(item, identityKey);
            // The id is recorded even when the record is dropped; the second loop skips it either
            // way because the template lacks it.
            currentIds.add(id);

            if (findRecordById(newSeq, identityKey, id) == null) {
                // Record no longer exists in the new template - dropped.
                report.getRemovedKeys().add(pathPrefix + id);
                continue;
            }
            // Slicing from the first field key's line start takes the "- " marker and any comments
            // above the item along with the record.
            out.append(entryText(currentText, firstFieldKey(item), item));
        }

        // Append new-template records the current file does not have yet.
        for (Node newItemNode : newSeq.getValue()) {
            MappingNode newItem = (MappingNode) newItemNode;
            String id = identityValue(newItem, identityKey);
            if (currentIds.contains(id)) {
                continue;
            }
            report.getAddedKeys().add(pathPrefix + id);
            String rawItem = entryText(newText, firstFieldKey(newItem), newItem);
            String sourceIndent = leadingWhitespace(newText, firstFieldKey(newItem));
            out.append(reindent(rawItem, sourceIndent, itemIndent));
        }

        return out.toString();
    }

    /**
     * Identity key for a list of records, or {@code null} if merging must treat
     * the whole list as one atomic value.
     *
     * <p>Identity-based merging applies only when every item is a mapping that
     * carries the first field of the first item as a unique scalar. Anything else
     * (a scalar list, records with a missing/non-scalar/duplicate field, or an
     * empty list) falls back to atomic handling.
     */
    private static String recordIdentityKey(SequenceNode seq) {
        List<Node> items = seq.getValue();
        // An empty list, a first item that is not a mapping, or an empty first mapping gives no
        // first field to key on.
        if (items.isEmpty() || !(items.get(0) instanceof MappingNode)
                || ((MappingNode) items.get(0)).getValue().isEmpty()) {
            return null;
        }
        NodeTuple firstTuple = ((MappingNode) items.get(0)).getValue().get(0);
        if (!(firstTuple.getKeyNode() instanceof ScalarNode) || !(firstTuple.getValueNode() instanceof ScalarNode)) {
            return null;
        }
        String key = ((ScalarNode) firstTuple.getKeyNode()).getValue();
        Set<String> seenIds = new HashSet<>();
        for (Node itemNode : items) {
            if (!(itemNode instanceof MappingNode)) {
                return null;
            }
            NodeTuple tuple = findTuple((MappingNode) itemNode, key);
            if (tuple == null || !(tuple.getValueNode() instanceof ScalarNode)) {
                return null;
            }
            // Set.add returns false for a repeat, so two items both having name "a" make the whole
            // list atomic.
            if (!seenIds.add(((ScalarNode) tuple.getValueNode()).getValue())) {
                return null; // duplicate identity - cannot match unambiguously
            }
        }
        return key;
    }

    /**
     * The shared identity key for merging two lists of records, or {@code null}
     * to treat them as atomic. Identity-merge only when both sides agree.
     */
    private static String sameRecordIdentityKey(SequenceNode currentSeq, SequenceNode newSeq) {
        String currentKey = recordIdentityKey(currentSeq);
        // Both lists must pick the same field. For example, if the current items start with "name"
        // and the template items start with "id", the result is null and the list is copied whole.
        return (currentKey != null && currentKey.equals(recordIdentityKey(newSeq))) ? currentKey : null;
    }

    private static String identityValue(MappingNode item, String key) {
        // The field is present and scalar in every item here, because sameRecordIdentityKey
        // already checked both lists.
        return ((ScalarNode) findTuple(item, key).getValueNode()).getValue();
    }

    private static MappingNode findRecordById(SequenceNode seq, String key, String id) {
        for (Node itemNode : seq.getValue()) {
            MappingNode item = (MappingNode) itemNode;
            if (identityValue(item, key).equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static Node firstFieldKey(Node itemNode) {
        return ((MappingNode) itemNode).getValue().get(0).getKeyNode();
    }

    private static boolean isEmpty(Node node) {
        // SnakeYAML resolves "key:", "key: ~" and "key: null" to the null tag. An empty quoted
        // string has the string tag and does not count as empty.
        return (node instanceof ScalarNode) && Tag.NULL.equals(node.getTag());
    }

    private static String scalarKey(NodeTuple tuple) {
        // Complex (non-scalar) keys fail this cast with a ClassCastException.
        return ((ScalarNode) tuple.getKeyNode()).getValue();
    }

    private static NodeTuple findTuple(MappingNode map, String key) {
        for (NodeTuple tuple : map.getValue()) {
            if (scalarKey(tuple).equals(key)) {
                return tuple;
            }
        }
        return null;
    }

    private static boolean isBlockMappingHeader(String text, Node keyNode) {
        int keyEnd = keyNode.getEndMark().getIndex();
        int nl = text.indexOf('\n', keyEnd);
        String between = nl >= 0 ? text.substring(keyEnd, nl) : text.substring(keyEnd);
        // matches tests the whole remainder of the line. "server:" or "server:  " passes, while
        // "server: {a: 1}" or "server: # note" does not, and those values are copied atomically.
        return between.matches(":\\s*");
    }

    /** Source text from the start of the key's entry through the end of the "key:" line. */
    private static String headerText(String text, Node keyNode) {
        int lineStart = entryStart(text, keyNode);
        int keyEnd = keyNode.getEndMark().getIndex();
        int nl = text.indexOf('\n', keyEnd);
        // The header includes its newline so that child lines start on a fresh line; at end of
        // text it runs to the end.
        int headerEnd = nl >= 0 ? nl + 1 : text.length();
        return text.substring(lineStart, headerEnd);
    }

    /**
     * Source text of one whole "key: value" entry, including any preceding
     * comment and blank lines, up to the end of the value's last line.
     */
    private static String entryText(String text, Node keyNode, Node valueNode) {
        int lineStart = entryStart(text, keyNode);
        // A block mapping or sequence ends where the next token starts, past any comment lines of
        // the next key, so the end is taken from its last item, down to a scalar or flow value.
        Node last = valueNode;
        while ((last instanceof CollectionNode) && ((CollectionNode<?>) last).getFlowStyle() == FlowStyle.BLOCK
                && !((CollectionNode<?>) last).getValue().isEmpty()) {
            List<?> items = ((CollectionNode<?>) last).getValue();
            Object item = items.get(items.size() - 1);
            last = (item instanceof NodeTuple) ? ((NodeTuple) item).getValueNode() : (Node) item;
        }
        int end = last.getEndMark().getIndex();
        // A block value's end mark can lie past trailing newlines and blank lines. Backing up over
        // whitespace finds the value's last real character, and the search for the following
        // newline then also takes a same-line trailing comment such as "port: 8080 # http".
        // Trailing blank lines are left for the next entry's entryStart to claim. A last line with
        // no newline at its end gets one, so that an entry appended after it starts a line.
        while (end > lineStart && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        int nl = text.indexOf('\n', end);
        return nl >= 0 ? text.substring(lineStart, nl + 1) : text.substring(lineStart) + "\n";
    }

    private static String leadingWhitespace(String text, Node keyNode) {
        int keyStart = keyNode.getStartMark().getIndex();
        int lineStart = startOfLine(text, keyStart);
        return text.substring(lineStart, keyStart);
    }

    private static int startOfLine(String text, int index) {
        // For index 0 this searches from -1, finds nothing and returns 0, the start of the text.
        int i = text.lastIndexOf('\n', index - 1);
        return i + 1;
    }

    /**
     * Extends the entry's start upward to include its preceding comment block.
     * Walks back while the previous line is blank or a standalone comment and
     * stops at the first other line. Blank lines inside the block are kept.
     */
    private static int entryStart(String text, Node keyNode) {
        int lineStart = startOfLine(text, keyNode.getStartMark().getIndex());
        while (lineStart > 0) {
            int prevLineStart = startOfLine(text, lineStart - 1);
            // The line is trimmed before testing, so indented comments and whitespace-only lines
            // are absorbed too.
            String prevLine = text.substring(prevLineStart, lineStart).trim();
            if (prevLine.isEmpty() || prevLine.startsWith("#")) {
                lineStart = prevLineStart;
            } else {
                break;
            }
        }
        return lineStart;
    }

    /** Re-indents every line of {@code text} from {@code sourceIndent} to {@code targetIndent}. */
    private static String reindent(String text, String sourceIndent, String targetIndent) {
        // With matching indents the slice is returned unchanged, including its original line
        // endings.
        if (sourceIndent.equals(targetIndent)) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        int start = 0;
        while (start < text.length()) {
            int nl = text.indexOf('\n', start);
            boolean hasNl = nl >= 0;
            String line = hasNl ? text.substring(start, nl) : text.substring(start);
            result.append(reindentLine(line, sourceIndent, targetIndent));
            if (hasNl) {
                result.append('\n');
                start = nl + 1;
            } else {
                start = text.length();
            }
        }
        return result.toString();
    }

    private static String reindentLine(String line, String sourceIndent, String targetIndent) {
        // Blank lines are kept as they are and never receive the target indent.
        if (line.trim().isEmpty()) {
            return line;
        }
        // A line starting with the source prefix loses exactly that prefix, so deeper nesting
        // survives ("      x" with source "    " keeps "  x"), and gets the target prefix. The
        // indents of a record's first field hold its "- " marker: the record's other lines match
        // and get them with the marker blanked ("  v: 3" with source "- " and target "  - " gives
        // "    v: 3"). Any other line loses all its leading whitespace, and then the blanked target
        // is prepended.
        if (line.startsWith(sourceIndent)) {
            return targetIndent + line.substring(sourceIndent.length());
        }
        String blankSource = sourceIndent.replace('-', ' ');
        String stripped = line.startsWith(blankSource)
                ? line.substring(blankSource.length())
                : line.replaceFirst("^\\s+", "");
        return targetIndent.replace('-', ' ') + stripped;
    }

    /**
     * Static helpers only, so no instances are created.
     */
    private YamlMergeUtils() {
    }
}
