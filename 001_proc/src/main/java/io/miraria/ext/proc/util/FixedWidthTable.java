/*
 * Parses column-aligned text, such as command output, into column names, column start offsets and
 * rows of cell strings. parse reads column boundaries off the header line by scanning right to
 * left, then cuts every other non-blank line at those offsets. nullifyBlanks returns a copy whose
 * empty cells are null.
 */
package io.miraria.ext.proc.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Value;

@Value
public class FixedWidthTable {

    List<Integer> columnIndices;
    List<String> columnNames;
    List<Entry> entries;

    /**
     * Only the cell lists are copied; the index and name lists are shared with this table. Cells
     * from parse are already stripped, so an empty cell "" becomes null.
     */
    public FixedWidthTable nullifyBlanks() {
        return new FixedWidthTable(
                columnIndices,
                columnNames,
                getEntries().stream()
                        .map(entry -> {
                            var e = new ArrayList<>(entry.getValues());
                            for (int i = 0; i < e.size(); i++) {
                                if (e.get(i) != null) {
                                    if (e.get(i).isBlank()) {
                                        e.set(i, null);
                                    }
                                }
                            }
                            return new Entry(e);
                        })
                        .toList());
    }

    public static FixedWidthTable parse(String s) {
        var columnStarts = new ArrayList<Integer>();
        var columnNames = new ArrayList<String>();

        // Parse header line and get column starts
        var lines = s.lines().toList();
        // Input without any line makes orElseThrow throw NoSuchElementException.
        var max =
                lines.stream().mapToInt(String::length).max().orElseThrow();
        var headerLine = lines.getFirst();
        // Padding the header to the longest line lets the right-to-left scan cover every row's
        // width.
        var normalizedHeaderLine = headerLine + " ".repeat(max - headerLine.length());
        // Each pass finds one column ending at i, then moves i to just left of that column's
        // start.
        var i = normalizedHeaderLine.length() - 1;
        while (i > 0) {
            var wordEnd =
                    !Character.isWhitespace(normalizedHeaderLine.charAt(i))
                            && i != normalizedHeaderLine.length() - 1;
            var wordStart = i;

            if (wordEnd) {
                while (true) {
                    // The post-decrements in these scans leave wordStart two positions left of the
                    // column's first character, which the +2 below undoes.
                    if (!(wordStart > 0
                            && !Character.isWhitespace(normalizedHeaderLine.charAt(wordStart--)))) break;
                }
                while (true) {
                    if (!(wordStart > 0
                            && Character.isWhitespace(normalizedHeaderLine.charAt(wordStart--)))) break;
                }
            } else {
                while (true) {
                    if (!(wordStart > 0
                            && Character.isWhitespace(normalizedHeaderLine.charAt(wordStart--)))) break;
                }
                while (true) {
                    if (!(wordStart > 0
                            && !Character.isWhitespace(normalizedHeaderLine.charAt(wordStart--)))) break;
                }
            }
            // At the line start wordStart stays 0, unless the header begins with one character, a
            // space and more text, where +2 applies. For "NAME  SIZE" the passes give SIZE at 6,
            // then NAME at 0.
            wordStart = wordStart > 0
                            || !Character.isWhitespace(normalizedHeaderLine.charAt(0))
                                    && Character.isWhitespace(normalizedHeaderLine.charAt(1))
                                    && !normalizedHeaderLine.substring(2, i + 1).isBlank()
                    ? wordStart + 2
                    : wordStart;

            var current = normalizedHeaderLine.substring(wordStart, i + 1).strip();
            columnStarts.addFirst(wordStart);
            columnNames.addFirst(current);

            i = wordStart - 1;
        }

        var ent = new ArrayList<Entry>();
        for (var line : lines.stream()
                .skip(1)
                .filter(line -> !line.isBlank())
                .map(line -> line + " ".repeat(max - line.length()))
                .toList()) {
            var last = 0;
            var e = new ArrayList<String>();
            for (int c = 0; c < columnStarts.size(); c++) {
                // Every column but the last ends one character before the next start, and that
                // character falls into the next column since last moves to end; with starts 0 and
                // 6, "foo   12  " splits into foo and 12.
                var end = c == columnStarts.size() - 1 ? line.length() : columnStarts.get(c + 1) - 1;
                var value = line.substring(last, end).strip();
                e.add(value);
                last = end;
            }
            ent.add(new Entry(e));
        }

        return new FixedWidthTable(columnStarts, columnNames, ent);
    }

    @Value
    public static class Entry {
        List<String> values;
    }
}
