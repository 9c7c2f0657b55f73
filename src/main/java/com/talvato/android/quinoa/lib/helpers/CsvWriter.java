package com.talvato.android.quinoa.lib.helpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

/**
 * Writes comma separated rows: each write adds one cell to the current row, endRow closes it.
 */
public class CsvWriter {

    private final Writer writer;
    private boolean rowStarted;

    public CsvWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(float value) {
        writeCell(Float.toString(value));
    }

    public void write(long value) {
        writeCell(Long.toString(value));
    }

    /**
     * A null value leaves the cell empty. Values holding a comma, quote or line break are quoted.
     */
    public void write(String value) {
        if (value == null) {
            writeCell("");
        } else if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0
                || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            writeCell('"' + value.replace("\"", "\"\"") + '"');
        } else {
            writeCell(value);
        }
    }

    public void endRow() {
        append("\n");
        rowStarted = false;
    }

    public void flush() {
        try {
            writer.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeCell(String cell) {
        if (rowStarted) {
            append(",");
        }
        rowStarted = true;
        append(cell);
    }

    private void append(String text) {
        try {
            writer.write(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
