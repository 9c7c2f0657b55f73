/*
 * Checks that MECardFormatter.format writes the last name first, omits empty fields, and yields an
 * empty string when both names are empty.
 */
package com.MeltaRa.formats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MECardFormatterTest {

    @Test
    public void writesLastNameFirstAndDropsEverythingWithoutAName() {
        assertEquals("MECARD:N:Lee,Ann;TEL:555;;", MECardFormatter.format("Ann", "Lee", "555", "", "", "", ""));
        assertEquals("", MECardFormatter.format("", "", "555", "a@b.c", "", "", ""));
    }
}
