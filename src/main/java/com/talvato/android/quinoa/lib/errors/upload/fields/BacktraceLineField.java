/*
 * Holds one backtrace line (file, line number as text, method) and writes it as three JSON fields
 * into an object the caller has already opened. The Gson annotations map the same three fields for
 * reflection-based serialization. equals and hashCode compare all three fields and treat null as a
 * value of its own, so equal lines match in sets and maps.
 */
package com.talvato.android.quinoa.lib.errors.upload.fields;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.events.IWriteEventDetails;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * One line of an error's backtrace.
 */
public class BacktraceLineField implements IWriteEventDetails {

    @SerializedName("file")
    private final String file;

    /**
     * The line number is kept as text and appears under the JSON name "number", both here and in
     * writeDetails.
     */
    @SerializedName("number")
    private final String line;

    @SerializedName("method")
    private final String method;

    public BacktraceLineField(String file, String line, String method) {
        this.file = file;
        this.line = line;
        this.method = method;
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        try {
            // The caller supplies the writer; an IOException is rethrown unchecked because the
            // interface method declares none.
            writer.name("file").value(file).name("number").value(line).name("method").value(method);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BacktraceLineField that = (BacktraceLineField) o;
        return (file != null ? file.equals(that.file) : that.file == null)
                && (line != null ? line.equals(that.line) : that.line == null)
                && (method != null ? method.equals(that.method) : that.method == null);
    }

    @Override
    public int hashCode() {
        int result = file != null ? file.hashCode() : 0;
        result = 31 * result + (line != null ? line.hashCode() : 0);
        result = 31 * result + (method != null ? method.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return file + ":" + line + " in " + method;
    }
}
