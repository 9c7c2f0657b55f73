/*
 * Records one headphone-state sample as an event whose single detail is an integer state: UNKNOWN
 * (-1), UNPLUGGED (0) or PLUGGED_IN (1). It is written to JSON as a "state" field, optionally
 * followed by the visit part's details. Equality adds the state to the base class's comparison.
 */
package com.talvato.android.quinoa.lib.components.headphonestate;

import com.google.gson.stream.JsonWriter;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.events.EventVisitDataPart;

import java.util.Date;

public class HeadphoneStateEventData extends BaseEventData {

    /**
     * Of the three state codes, only PLUGGED_IN is public; the other two are visible only within
     * this package.
     */
    static final int UNKNOWN = -1;
    static final int UNPLUGGED = 0;
    public static final int PLUGGED_IN = 1;

    private static final Tracer TRACER = new Tracer("HeadphoneStateEventData");

    private final int headphoneState;

    /**
     * The same Date is passed for both time arguments of the base class.
     */
    public HeadphoneStateEventData(Date time, int headphoneState) {
        super(time, time, EventTypes.HEADPHONE_STATE);
        this.headphoneState = headphoneState;
    }

    @Override
    public void writeDetails(JsonWriter writer) {
        // A write failure is traced and swallowed, so the caller continues and the "state" field
        // may be missing from the output.
        try {
            writer.name("state").value(headphoneState);
        } catch(Exception e) {
            TRACER.traceError(e);
        }
    }

    @Override
    public void writeDetails(JsonWriter writer, EventVisitDataPart eventVisitDataPart) {
        // The state is written first and the part's details after it, in the same JSON object.
        writeDetails(writer);
        eventVisitDataPart.writeDetails(writer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base-class fields must match too, so two samples with the same state but different times
        // are not equal.
        if (!super.equals(o)) return false;

        HeadphoneStateEventData that = (HeadphoneStateEventData) o;

        return headphoneState == that.headphoneState;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + headphoneState;
        return result;
    }

    @Override
    public String toString() {
        return "HeadphoneStateEventData{" +
                "headphoneState=" + headphoneState +
                "} " + super.toString();
    }

    /* package */ int getHeadphoneState() {
        return headphoneState;
    }
}
