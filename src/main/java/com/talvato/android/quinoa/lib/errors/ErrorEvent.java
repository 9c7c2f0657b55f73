/*
 * Holds one recorded error (backtrace, exception class, message, tags and a preformatted
 * timestamp) in two JSON shapes. The @SerializedName keys let Gson persist and restore the event
 * as a whole. writeDetails streams the same keys by hand into an already open JsonWriter object
 * for upload. The constructor builds the tag array once from the versions, the app id and an
 * optional extra tag. Every field is final, so an event never changes after it is built.
 */
package com.talvato.android.quinoa.lib.errors;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.errors.upload.fields.BacktraceLineField;
import com.talvato.android.quinoa.lib.events.IWriteEventDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Basic Error Event, consisting of backtrace, error message, class, and created time, which is formatted to the quinoa service specifications for crash collection.
 */
public class ErrorEvent implements IWriteEventDetails {
    /**
     * Used only to log an IOException raised while writeDetails streams the event.
     */
    private static final Tracer TRACER = new Tracer(ErrorEvent.class.getSimpleName());

    @SerializedName("backtrace")
    private final BacktraceLineField[] backtrace;

    @SerializedName("class")
    private final String errorClass;

    @SerializedName("message")
    private final String errorMessage;

    @SerializedName("tags")
    private final String[] tags;

    /**
     * The timestamp arrives already formatted by the caller. This key must match the name written
     * in writeDetails so both JSON shapes agree.
     */
    @SerializedName("occuredat")
    private final String occuredAt;


    /**
     * Tags are kept in a fixed order: "sdkv:" plus the SDK version, "appv:" plus the app version,
     * the app id, then the extra tag if it is non-empty. For example, versions "1.0" and "2.1",
     * app id "x" and an empty tag give ["sdkv:1.0", "appv:2.1", "x"]. A null version becomes
     * "sdkv:null" through string concatenation, and a null app id is added as null.
     */
    public ErrorEvent(@NonNull BacktraceLineField[] backtrace, @NonNull String errorClass, final String errorMessage, final String tag, final String sdkVersion, final String appVersion, final String appId, final String occuredAt) {
        this.backtrace = backtrace;
        this.errorClass = errorClass;
        this.errorMessage = errorMessage;
        this.occuredAt = occuredAt;

        List<String> tagsList = new ArrayList<>();
        tagsList.add("sdkv:" + sdkVersion);
        tagsList.add("appv:" + appVersion);
        tagsList.add(appId);

        if (!TextUtils.isEmpty(tag)) {
            tagsList.add(tag);
        }

        // getTags and getBacktrace return these arrays directly, so a caller that modifies one
        // changes the event itself.
        this.tags = tagsList.toArray(new String[tagsList.size()]);
    }

    @NonNull
    public BacktraceLineField[] getBacktrace() {
        return backtrace;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @NonNull
    public String[] getTags() {
        return tags;
    }

    @NonNull
    public String getErrorClass() {
        return errorClass;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o instanceof ErrorEvent) {
            ErrorEvent that = (ErrorEvent) o;

            // Compares all five fields, treating two nulls as equal and comparing the arrays
            // element by element through their equals.
            if (errorClass != null ? !errorClass.equals(that.errorClass) : that.errorClass != null)
                return false;
            if (errorMessage != null ? !errorMessage.equals(that.errorMessage) : that.errorMessage != null)
                return false;
            if (occuredAt != null ? !occuredAt.equals(that.occuredAt) : that.occuredAt != null)
                return false;
            if (!Arrays.equals(tags, that.tags)) return false;
            return Arrays.equals(backtrace, that.backtrace);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the same five fields that equals compares, so equal events always produce equal
        // hashes.
        int result = errorClass != null ? errorClass.hashCode() : 0;
        result = 31 * result + (errorMessage != null ? errorMessage.hashCode() : 0);
        result = 31 * result + (tags != null ? Arrays.hashCode(tags) : 0);
        result = 31 * result + (backtrace != null ? Arrays.hashCode(backtrace) : 0);
        result = 31 * result + (occuredAt != null ? occuredAt.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ErrorEvent{" +
                "errorClass='" + errorClass + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", occuredAt='" + occuredAt + '\'' +
                ", tags=" + Arrays.toString(tags) +
                ", backtrace=" + Arrays.toString(backtrace) +
                '}';
    }

    @Override
    public void writeDetails(@NonNull JsonWriter writer) {
        try {
            // Writes only names and values, so the caller must have begun the enclosing object.
            // The order is class, message, tags, backtrace, occuredat.
            writer.name("class").value(errorClass).
                    name("message").value(errorMessage);

            writer.name("tags");
            writer.beginArray();
            for (String tag : tags) {
                writer.value(tag);
            }
            writer.endArray();

            writer.name("backtrace");
            writer.beginArray();
            for (BacktraceLineField lineField : backtrace) {
                // Each backtrace line gets its own object, and the line field writes its members
                // inside it.
                writer.beginObject();
                lineField.writeDetails(writer);
                writer.endObject();
            }
            writer.endArray();

            writer.name("occuredat").value(occuredAt);
        } catch (IOException e) {
            // The failure is logged and swallowed, which can leave the writer partway through the
            // object.
            TRACER.traceError(e);
        }
    }
}
