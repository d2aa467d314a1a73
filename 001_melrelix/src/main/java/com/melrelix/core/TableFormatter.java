package com.melrelix.core;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Lays out values as a text table with aligned columns. Every column is as wide as its widest
 * value (and its name, when the header shows). For example, with column separator " | ", header
 * column separator "-+-" and columns "id" (right aligned) and "name":
 *
 * <pre>
 * id | name
 * ---+------
 *  1 | first
 * 12 | second
 * </pre>
 *
 * The header (the names and a separator line) shows only when at least one column was added by
 * name. Each line starts with the indent and has no trailing whitespace. A value added with
 * escaping keeps to one line: its line breaks and tabs are written as \n, \r and \t. A value
 * added without escaping, e.g. another table, takes as many lines as it has, and the other
 * values of its row take its first line.
 */
public class TableFormatter implements Iterable<String> {

    /**
     * A column of the table.
     */
    public static class Column {

        public enum Align {
            LEFT, RIGHT
        }

        /**
         * Null for a column that was only aligned or filled with values.
         */
        private final String name;

        private Align align = Align.LEFT;

        private Column(String name) {
            this.name = name;
        }
    }

    private final List<Column> columns = new ArrayList<>();

    private final List<List<String>> rows = new ArrayList<>();

    /**
     * Whether values are added to the last row.
     */
    private boolean rowStarted = false;

    private boolean displayHeader = true;

    private String indent = "";

    private String columnSeparator = " ";

    /**
     * Null to use the column separator in the header's separator line.
     */
    private String headerColumnSeparator = null;

    private char headerSeparator = '-';

    public TableFormatter addColumn(String name) {
        columns.add(new Column(name));
        return this;
    }

    public TableFormatter addColumns(String... names) {
        for (String name : names) {
            addColumn(name);
        }
        return this;
    }

    /**
     * Columns up to the index are made if there are fewer, so a table without names can be
     * aligned before it has values.
     */
    public TableFormatter alignColumn(int index, Column.Align align) {
        while (columns.size() <= index) {
            columns.add(new Column(null));
        }
        columns.get(index).align = align;
        return this;
    }

    /**
     * Aligns the last column added with the name.
     *
     * @throws IllegalArgumentException if no column has the name
     */
    public TableFormatter alignColumn(String name, Column.Align align) {
        for (int i = columns.size() - 1; i >= 0; i--) {
            if (name.equals(columns.get(i).name)) {
                return alignColumn(i, align);
            }
        }
        throw new IllegalArgumentException(Localise.format("Unknown column - %1$s", name));
    }

    /**
     * Whether the column names and the separator line below them are shown. They are by default.
     */
    public TableFormatter displayHeader(boolean displayHeader) {
        this.displayHeader = displayHeader;
        return this;
    }

    /**
     * The text at the start of every line, "" by default.
     */
    public TableFormatter setIndent(String indent) {
        this.indent = indent;
        return this;
    }

    /**
     * The text between values, " " by default.
     */
    public TableFormatter setColumnSeparator(String columnSeparator) {
        this.columnSeparator = columnSeparator;
        return this;
    }

    /**
     * The text between the columns of the header's separator line. It should be as long as the
     * column separator, which it is by default.
     */
    public TableFormatter setHeaderColumnSeparator(String headerColumnSeparator) {
        this.headerColumnSeparator = headerColumnSeparator;
        return this;
    }

    /**
     * The character that underlines each column name, '-' by default.
     */
    public TableFormatter setHeaderSeparator(char headerSeparator) {
        this.headerSeparator = headerSeparator;
        return this;
    }

    /**
     * Starts a new row. The row before it ends, if it has not already.
     */
    public TableFormatter startRow() {
        rows.add(new ArrayList<>());
        rowStarted = true;
        return this;
    }

    /**
     * Ends the row, so the next value starts a new one.
     */
    public TableFormatter endRow() {
        rowStarted = false;
        return this;
    }

    /**
     * Adds the value, escaped, to the row, starting one if needed. Null is shown as "".
     */
    public TableFormatter addValue(Object value) {
        return addValue(value, true);
    }

    /**
     * Adds the value to the row, starting one if needed. Null is shown as "".
     *
     * @param escape whether line breaks and tabs are written as \n, \r and \t, so the value
     *     keeps to one line
     */
    public TableFormatter addValue(Object value, boolean escape) {
        if (!rowStarted) {
            startRow();
        }
        String text = (value != null) ? value.toString() : "";
        if (escape) {
            text = escape(text);
        }
        rows.get(rows.size() - 1).add(text);
        return this;
    }

    /**
     * Adds a row of a name and its value, e.g. "Name:" and "job1".
     */
    public TableFormatter addRow(String name, Object value) {
        return startRow().addValue(name).addValue(value).endRow();
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * The values of each row as added, escaped where they were.
     */
    public List<List<String>> getRows() {
        return rows;
    }

    /**
     * How many lines the table takes, the header's included.
     */
    public int getLineCount() {
        int count = isHeaderShown() ? 2 : 0;
        for (List<String> row : rows) {
            int height = 1;
            for (String value : row) {
                height = Math.max(height, (int) value.lines().count());
            }
            count += height;
        }
        return count;
    }

    /**
     * Writes the table, each line ended by a line break. The stream is not closed.
     */
    public void print(OutputStream out) {
        PrintStream print = new PrintStream(out);
        print.print(toString());
        print.flush();
    }

    @Override
    public Iterator<String> iterator() {
        return getLines().iterator();
    }

    /**
     * The table, each line ended by a line break.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String line : getLines()) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * Lays out one more row with the columns of the table, without adding it, e.g. to stream rows
     * beyond those in the table. Values wider than their column are not cut. There is no line
     * break at the end.
     */
    public String toString(String[] values) {
        List<String> row = new ArrayList<>();
        for (String value : values) {
            row.add(escape((value != null) ? value : ""));
        }
        int[] widths = getWidths();
        return String.join("\n", getLines(row, Arrays.copyOf(widths, Math.max(widths.length, row.size()))));
    }

    private static String escape(String text) {
        return text.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    private boolean isHeaderShown() {
        if (displayHeader) {
            for (Column column : columns) {
                if (column.name != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The width of each column: of its widest value, and of its name when the header shows.
     */
    private int[] getWidths() {
        int count = columns.size();
        for (List<String> row : rows) {
            count = Math.max(count, row.size());
        }
        int[] widths = new int[count];
        if (isHeaderShown()) {
            for (int i = 0; i < columns.size(); i++) {
                widths[i] = (columns.get(i).name != null) ? columns.get(i).name.length() : 0;
            }
        }
        for (List<String> row : rows) {
            for (int i = 0; i < row.size(); i++) {
                widths[i] = Math.max(widths[i], row.get(i).lines().mapToInt(String::length).max().orElse(0));
            }
        }
        return widths;
    }

    private List<String> getLines() {
        int[] widths = getWidths();
        List<String> lines = new ArrayList<>();
        if (isHeaderShown()) {
            List<String> names = new ArrayList<>();
            List<String> underlines = new ArrayList<>();
            for (int i = 0; i < widths.length; i++) {
                String name = (i < columns.size()) ? columns.get(i).name : null;
                names.add((name != null) ? name : "");
                underlines.add(StringUtils.fill(headerSeparator, widths[i]));
            }
            lines.addAll(getLines(names, widths));
            String separator = (headerColumnSeparator != null) ? headerColumnSeparator : columnSeparator;
            lines.add(StringUtils.trimEnd(indent + String.join(separator, underlines)));
        }
        for (List<String> row : rows) {
            lines.addAll(getLines(row, widths));
        }
        return lines;
    }

    /**
     * The lines of one row: as many as its value with the most lines, at least one.
     */
    private List<String> getLines(List<String> row, int[] widths) {
        List<List<String>> values = new ArrayList<>();
        int height = 1;
        for (String value : row) {
            List<String> valueLines = value.lines().collect(Collectors.toList());
            values.add(valueLines);
            height = Math.max(height, valueLines.size());
        }
        List<String> lines = new ArrayList<>();
        for (int line = 0; line < height; line++) {
            StringBuilder sb = new StringBuilder(indent);
            for (int i = 0; i < widths.length; i++) {
                if (i > 0) {
                    sb.append(columnSeparator);
                }
                String text = (i < values.size() && line < values.get(i).size()) ? values.get(i).get(line) : "";
                String padding = " ".repeat(Math.max(0, widths[i] - text.length()));
                boolean right = i < columns.size() && columns.get(i).align == Column.Align.RIGHT;
                sb.append(right ? padding + text : text + padding);
            }
            lines.add(StringUtils.trimEnd(sb.toString()));
        }
        return lines;
    }
}
