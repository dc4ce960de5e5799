/*
 * Parses plain-text tables whose columns are aligned with spaces into column start indices, header
 * names and rows of cell strings. The header is scanned from right to left to find each name and
 * where its column starts. Each data line is padded to the longest line and cut at those starts.
 * withBlanksAsNull returns a copy in which blank cells are null.
 */
package io.miraria.ext.proc.util;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class FixedWidthTable {

    private final List<Integer> columnIndices;
    private final List<String> columnNames;
    private final List<Entry> entries;

    /**
     * Each entry's values are copied, so the original table is left unchanged; cells that are
     * already null stay null.
     */
    public FixedWidthTable withBlanksAsNull() {
        var entries = getEntries().stream().map(entry -> {
            var subList = new ArrayList<>(entry.getValues());
            for (var i = 0; i < subList.size(); i++) {
                if (subList.get(i) != null && subList.get(i).isBlank()) {
                    subList.set(i, null);
                }
            }
            return new Entry(subList);
        }).toList();
        return new FixedWidthTable(columnIndices, columnNames, entries);
    }

    public static FixedWidthTable parse(String table) {
        var columnStartIndices = new ArrayList<Integer>();
        var columnNames = new ArrayList<String>();

        var lines = table.lines().toList();
        // An empty string has no lines, so orElseThrow throws NoSuchElementException there.
        var longestLine = lines.stream().mapToInt(String::length).max().orElseThrow();
        var header = lines.getFirst();
        // Padding lets the last header name be scanned from the same end position as the widest
        // data line.
        header = header + " ".repeat(longestLine - header.length());
        // Walk the header backwards, one column name at a time
        for (int wordEnd = header.length() - 1; wordEnd > 0; ) {
            // The last index is never treated as inside a word, so the first pass handles trailing
            // padding and the last name through the else branch.
            var isValue = !Character.isWhitespace(header.charAt(wordEnd)) && wordEnd != header.length() - 1;
            var i = wordEnd;
            if (isValue) {
                // Go back over non whitespace
                while (i > 0 && !Character.isWhitespace(header.charAt(i--))) {}
                // Go back over whitespace
                while (i > 0 && Character.isWhitespace(header.charAt(i--))) {}
            } else {
                // Go back over whitespace
                while (i > 0 && Character.isWhitespace(header.charAt(i--))) {}
                // Go back over non whitespace
                while (i > 0 && !Character.isWhitespace(header.charAt(i--))) {}
            }

            // Now we should either be on a whitespace or the word has started on index 0
            var wordStart = i > 0
                            || !Character.isWhitespace(header.charAt(0))
                                    && Character.isWhitespace(header.charAt(1))
                                    && !header.substring(2, wordEnd + 1).isBlank()
                    ? i + 2
                    : i;

            // For header "AB  CD" the passes yield starts 0 and 4 and names AB and CD; wordEnd
            // then moves just before the start.
            var columnName = header.substring(wordStart, wordEnd + 1).strip();
            columnStartIndices.addFirst(wordStart);
            columnNames.addFirst(columnName);
            wordEnd = wordStart - 1;
        }

        var entries = new ArrayList<Entry>();
        // The header is skipped, blank lines are dropped and the rest are padded so every cut
        // stays within the line.
        var allLines = lines.stream()
                .skip(1)
                .filter(line -> !line.isBlank())
                .map(s -> {
                    return s + " ".repeat(longestLine - s.length());
                })
                .toList();

        for (var line : allLines) {
            var columnStartIndex = 0;
            var values = new ArrayList<String>();
            for (int i = 0; i < columnStartIndices.size(); i++) {
                // The end is one before the next start, and the next cell begins there: for row "x
                // yz" with starts 0 and 4, the cuts are 0 to 3 and 3 to 6, giving "x" and "yz".
                var maybeEnd = i == columnStartIndices.size() - 1 ? line.length() : columnStartIndices.get(i + 1) - 1;
                values.add(line.substring(columnStartIndex, maybeEnd).strip());
                columnStartIndex = maybeEnd;
            }
            entries.add(new Entry(values));
        }

        return new FixedWidthTable(columnStartIndices, columnNames, entries);
    }

    @EqualsAndHashCode
    @ToString
    @AllArgsConstructor
    @Getter
    public static final class Entry {
        private final List<String> values;
    }
}
