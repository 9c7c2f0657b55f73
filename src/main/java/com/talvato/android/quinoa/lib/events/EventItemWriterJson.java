/*
 * Serializes one event into a single-line string for EventItemFile. For a regular event it opens a
 * JSON object and writes the envelope fields, then the app context fields when a context is given,
 * then a nested data object filled by the event itself. For a high-frequency reading it collects
 * the cells the reading writes into a CSV string. Each call draws a new id from the generator and
 * passes it to the event as its correlation id, with no parent.
 */
package com.talvato.android.quinoa.lib.events;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.ISourceEventData;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.helpers.CsvWriter;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;

/**
 * Turns an event into one line of its file: a JSON object for a regular event (id, type, source,
 * times, the app context and the event's own details), a CSV row for a high-frequency reading.
 */
public class EventItemWriterJson {

    private final TimeHelper timeHelper;
    private final EventItemIdGenerator idGenerator;
    private final DeviceServices deviceServices;

    public EventItemWriterJson(TimeHelper timeHelper, EventItemIdGenerator idGenerator, DeviceServices deviceServices) {
        this.timeHelper = timeHelper;
        this.idGenerator = idGenerator;
        this.deviceServices = deviceServices;
    }

    public String write(ISourceEventData source, AppContext appContext, BaseEventData eventData) throws IOException {
        // The same id becomes the event's "id" and, through the visit part, the correlation id
        // inside the data object, so both name the same value.
        String id = idGenerator.generateId();
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writer.beginObject();
        writer.name("id").value(id);
        // Lower-casing with Locale.US keeps the type text independent of the device language.
        writer.name("type").value(eventData.getEventType().name().toLowerCase(Locale.US));
        writer.name("source").value(source != null ? source.getName() : null);
        writer.name("start_time").value(time(eventData.getStartDate()));
        writer.name("end_time").value(time(eventData.getEndDate()));
        writer.name("recorded_at").value(timeHelper.getCurrentTimeInMills());
        writer.name("wifi").value(deviceServices.isWifiConnected());
        // Without an app context these keys are left out entirely rather than written as null.
        if (appContext != null) {
            writer.name("config_id").value(appContext.getConfigId());
            writer.name("app_id").value(appContext.getAppId());
            writer.name("app_version").value(appContext.getAppVersion());
            writer.name("user_id").value(appContext.getAppUserId());
            writer.name("parent_type").value(appContext.getParentEventType() != null
                    ? appContext.getParentEventType().name().toLowerCase(Locale.US) : null);
            writer.name("third_party_user_id").value(appContext.getThirdPartyUserId());
            writer.name("ad_user_id").value(appContext.getAdUserId());
            writer.name("limit_ad_tracking").value(appContext.isLimitAdTracking());
        }
        writer.name("data");
        writer.beginObject();
        // The event writes its fields into the open data object. Ending both objects and closing
        // the writer completes the JSON before the buffer is read.
        eventData.writeDetails(writer, new EventVisitDataPart(id, null));
        writer.endObject();
        writer.endObject();
        writer.close();
        return stringWriter.toString();
    }

    public String writeCsv(BaseHighFrequencySensorEventData eventData) {
        StringWriter stringWriter = new StringWriter();
        CsvWriter writer = new CsvWriter(stringWriter);
        eventData.writeDetails(writer, new EventVisitDataPart(idGenerator.generateId(), null));
        writer.flush();
        return stringWriter.toString();
    }

    private static Long time(Date date) {
        return date != null ? date.getTime() : null;
    }
}
