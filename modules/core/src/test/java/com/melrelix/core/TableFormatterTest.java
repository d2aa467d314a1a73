/*
 * Builds small tables through TableFormatter's chained setters. Cells are added with addValue and
 * closed with endRow, or added a whole row at a time with addRow. Each test then compares the
 * rendered text and the line count. Columns are padded to their widest cell, and the header and
 * its rule appear only when named columns exist and the header is not turned off.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TableFormatterTest {

    @Test
    void alignsColumnsUnderAHeader() {
        TableFormatter table = new TableFormatter().addColumns("id", "name")
            .alignColumn("id", TableFormatter.Column.Align.RIGHT)
            .setColumnSeparator(" | ").setHeaderColumnSeparator("-+-");
        // Right alignment pads "1" to the width of "12". The rule line places "-+-" between dashes
        // as wide as each column, "--" and "------", which gives four lines in all.
        table.addValue(1).addValue("first").endRow();
        table.addValue(12).addValue("second").endRow();
        assertEquals("id | name\n---+-------\n 1 | first\n12 | second\n", table.toString());
        assertEquals(4, table.getLineCount());
    }

    @Test
    void showsNoHeaderWithoutNamedColumns() {
        TableFormatter table = new TableFormatter().setIndent("  ");
        // A null cell prints nothing and no trailing padding is written, so the second line ends
        // right after "Description:". The indent prefixes every line.
        table.addRow("Name:", "job1");
        table.addRow("Description:", null);
        assertEquals("  Name:        job1\n  Description:\n", table.toString());
        assertEquals(2, table.getLineCount());
    }

    @Test
    void escapesLineBreaksUnlessAskedNotTo() {
        TableFormatter table = new TableFormatter().displayHeader(false).addColumns("a", "b");
        // Tabs and newlines in a value are escaped by default. Passing false keeps the real
        // newline, so that cell spans two lines and the continuation line is padded to the second
        // column, giving three lines.
        table.addValue("x\ty").addValue("1\n2").endRow();
        table.addValue("z").addValue("3\n4", false).endRow();
        assertEquals("x\\ty 1\\n2\nz    3\n     4\n", table.toString());
        assertEquals(3, table.getLineCount());
    }

    @Test
    void laysOutAnExtraRowWithTheTableWidths() {
        TableFormatter table = new TableFormatter().addColumns("id", "state");
        table.addValue("7").addValue("running").endRow();
        // toString with an extra row lays out only that row, without the header or the stored
        // rows.
        assertEquals("42 ok", table.toString(new String[] { "42", "ok" }));
    }

    @Test
    void refusesToAlignAnUnknownColumn() {
        // alignColumn throws IllegalArgumentException for a column name that was never added.
        assertThrows(IllegalArgumentException.class,
                     () -> new TableFormatter().addColumn("a").alignColumn("b", TableFormatter.Column.Align.LEFT));
    }
}
