/*
 * Checks PassiveRegistry's ordering and cap. Its inner DescendingComparator sorts request entries
 * newest first, so 5, 30, 10, 30, 1 gives 30 first and 1 last. cappedSize gives the list size up
 * to ten: five entries give 5, and fifteen give 10.
 */
package com.zalsavo.faar.service.location.passive;

import static org.junit.Assert.assertEquals;

import com.gimbal.android.util.TimeSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PassiveRegistryTest {

    @Test
    public void sortsEntriesNewestFirstAndCapsTheCountAtTen() {
        PassiveRegistry registry = new PassiveRegistry(new TimeSource());
        List<RequestEntry> entries = new ArrayList<RequestEntry>();
        for (long t : new long[] {5, 30, 10, 30, 1}) {
            entries.add(new RequestEntry(t));
        }
        Collections.sort(entries, registry.new DescendingComparator((byte) 0));
        assertEquals(30, entries.get(0).timestamp);
        assertEquals(1, entries.get(4).timestamp);
        assertEquals(5, PassiveRegistry.cappedSize(entries));
        for (int i = 0; i < 10; i++) {
            entries.add(new RequestEntry(i));
        }
        assertEquals(10, PassiveRegistry.cappedSize(entries));
    }
}
