/*
 * Opens the scanner-target picker, checks that its grid offers three targets, then taps one and
 * checks that the activity finishes with RESULT_OK and an intent carrying that target's drawable
 * id and name. It also checks the static lookup from a target name to its drawable id.
 */
package com.MeltaRa.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.MeltaRa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScannerSelectTest {

    @Test
    public void tappingATargetReturnsItsDrawableAndName() {
        ScannerSelect select = Robolectric.buildActivity(ScannerSelect.class).setup().get();
        GridView grid = (GridView) select.findViewById(R.id.scanner_select);
        assertEquals(3, grid.getAdapter().getCount());

        // Position 2 is zero-based, so this taps the third cell, which the assertions below expect
        // to be target_square; the row id passed along is 0.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 0);

        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        assertEquals(R.drawable.target_square, result.getIntExtra(ScannerSelect.KEY_SCANNER_TARGET_ID, 0));
        assertEquals("target_square", result.getStringExtra(ScannerSelect.KEY_SCANNER_TARGET_NAME));
        assertEquals(R.drawable.target_corners, ScannerSelect.getScannerIDbyName("target_corners", select));
    }
}
