/*
 * Exercises the QR card screens: CreateCode turns the form into a MECARD string and stores it
 * through SLPreferenceManager, DisplayCode renders the stored string as a QR image with save, edit
 * and banner actions, and QRCardIntro records that it was shown. The stored card is the hand-off
 * between screens, so tests either seed it with setQRCardContent or read it back after submitting
 * the form. Native graphics mode gives bitmaps real pixels, which lets QREncoderTest.decode read a
 * rendered or saved image back into the exact card text.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.MeltaRa.encoder.QREncoderTest;
import com.MeltaRa.formats.MECardFormatter;
import com.MeltaRa.manager.SLPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCardTest {
    /**
     * Expected card text, built by the same formatter with empty strings for the fields the form
     * leaves blank. The first test types the first name with surrounding spaces and still expects
     * this value, so the form must trim it.
     */
    private static final String CARD = MECardFormatter.format("Ann", "Lee", "555", "ann@mail.example", "", "Acme", "");

    private static SLPreferenceManager prefs() {
        return SLPreferenceManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Seeds a card before building DisplayCode; without one, the screen redirects to the form
     * instead, as a later test shows.
     */
    private static DisplayCode showStoredCard() {
        prefs().setQRCardContent(CARD);
        return Robolectric.buildActivity(DisplayCode.class).setup().get();
    }

    /**
     * Depth-first search for a TextView whose text equals the given string, without checking
     * visibility; it is used to find a message inside a dialog's window.
     */
    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void createStoresTheMecardAndShowsItAsAScannableCode() throws Exception {
        CreateCode form = Robolectric.buildActivity(CreateCode.class).setup().get();
        ((EditText) form.findViewById(R.id.contact_field_fname)).setText(" Ann ");
        ((EditText) form.findViewById(R.id.contact_field_lname)).setText("Lee");
        ((EditText) form.findViewById(R.id.contact_field_mobile)).setText("555");
        ((EditText) form.findViewById(R.id.contact_field_email)).setText("ann@mail.example");
        ((EditText) form.findViewById(R.id.contact_field_company)).setText("Acme");
        form.findViewById(R.id.contact_create_button).performClick();

        Intent shown = shadowOf(form).getNextStartedActivity();
        assertEquals(DisplayCode.class.getName(), shown.getComponent().getClassName());
        DisplayCode display = Robolectric.buildActivity(DisplayCode.class, shown).setup().get();
        assertEquals(CARD, prefs().getQRCardContent());
        Bitmap image = ((BitmapDrawable) ((ImageView) display.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();
        // Only a width between 150 and 550 pixels is required, while the decode proves the image
        // carries exactly the stored card.
        assertTrue(image.getWidth() >= 150 && image.getWidth() <= 550);
        assertEquals(CARD, QREncoderTest.decode(image));
    }

    @Test
    public void aCardWithoutANameIsRefused() {
        CreateCode form = Robolectric.buildActivity(CreateCode.class).setup().get();
        ((EditText) form.findViewById(R.id.contact_field_mobile)).setText("555");
        // With only a mobile number the form must refuse: nothing is started, and a dialog shows
        // the name-required text.
        form.findViewById(R.id.contact_create_button).performClick();

        assertNull(shadowOf(form).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(showsText(dialog.getWindow().getDecorView(), form.getString(R.string.text_alert_qrcardnamerequired)));
    }

    @Test
    public void withNoStoredCardTheFormOpensInstead() {
        DisplayCode display = Robolectric.buildActivity(DisplayCode.class).setup().get();
        assertEquals(CreateCode.class.getName(), shadowOf(display).getNextStartedActivity().getComponent().getClassName());
        assertTrue(display.isFinishing());
    }

    @Test
    public void longPressSaveWritesTheCodeToTheGallery() throws Exception {
        DisplayCode display = showStoredCard();
        ShadowContentResolver resolver = shadowOf(display.getContentResolver());

        display.findViewById(R.id.qr_code_image).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.qrcard_save).performClick();
        // Waits up to 100 rounds of 50 ms, about 5 seconds of real time, idling the main looper
        // each round, until a toast appears. Sleeping lets work on other threads progress between
        // idles.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(display.getString(R.string.msg_qrcard_save_success), ShadowToast.getTextOfLatestToast());
        // The first insert into the content resolver must be typed as PNG.
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1); // the first insert gets id 1
        // The saved bytes are read back through the resolver and decoded, so the check covers what
        // was written, not only the bitmap on screen.
        byte[] png = display.getContentResolver().openInputStream(saved).readAllBytes();
        assertEquals(CARD, QREncoderTest.decode(BitmapFactory.decodeByteArray(png, 0, png.length)));
    }

    @Test
    public void editOpensTheFilledFormAndBackReturnsToTheCard() {
        DisplayCode display = showStoredCard();
        shadowOf(display).clickMenuItem(R.id.qrcard_edit);
        Intent edit = shadowOf(display).getNextStartedActivity();
        assertEquals(CreateCode.class.getName(), edit.getComponent().getClassName());
        // Edit must open the form filled from the stored card and finish the display screen.
        assertTrue(display.isFinishing());

        CreateCode form = Robolectric.buildActivity(CreateCode.class, edit).setup().get();
        assertEquals("Acme", ((EditText) form.findViewById(R.id.contact_field_company)).getText().toString());
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(form).getNextStartedActivity();
        assertEquals(DisplayCode.class.getName(), back.getComponent().getClassName());
        // Back from the form must return to DisplayCode without a KEY_CODE_CONTENT extra, and must
        // finish the form.
        assertNull(back.getStringExtra(DisplayCode.KEY_CODE_CONTENT));
        assertTrue(form.isFinishing());
    }

    @Test
    public void introIsMarkedShownAndLeadsToTheCard() {
        QRCardIntro intro = Robolectric.buildActivity(QRCardIntro.class).setup().get();
        // The intro counts as shown as soon as it is set up, before continue is pressed.
        assertTrue(prefs().isQRcardIntroShown());
        intro.findViewById(R.id.qrcard_intro_continue).performClick();
        assertEquals(DisplayCode.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerOpensTheCampaignPageAsWritten() {
        DisplayCode display = showStoredCard();
        display.findViewById(R.id.cmp_banner).performClick();
        Intent web = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The banner's target must equal the configured URL parsed unchanged, with nothing
        // appended.
        assertEquals(Uri.parse(display.getString(R.string.conf_cmp_url)), web.getData());
    }
}
