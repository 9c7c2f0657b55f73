package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;

/**
 * Writes its own fields into the JSON object the writer has open.
 */
public interface IWriteEventDetails {
    void writeDetails(JsonWriter writer);
}
