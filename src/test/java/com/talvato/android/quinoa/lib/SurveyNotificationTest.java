/*
 * Drives the survey notification path end to end under Robolectric. A saved notification is picked
 * up when the checker alarm's broadcast is replayed, and it is then shown. Its "sent" event is
 * uploaded, and a click becomes a browser view of the survey URL with user and app ids appended.
 * Both tests first start the app with restricted hours set relative to the current hour, save one
 * notification and enable the periodic scheduler, because alarmIntent can only read the checker
 * alarm once enableAll has scheduled it. The second test puts the current hour inside the
 * restricted window and expects no notification and an alarm moved to the window's end.
 */
package com.talvato.android.quinoa.lib;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.talvato.android.quinoa.lib.notifications.*;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.visit.BadAreaLocationValidator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.SdkNotificationEventService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SurveyNotificationTest {

    @Test
    public void surveyIsShownItsEventsUploadedAndAClickOpensTheSurvey() throws Exception {
        // The restricted window runs from two to four hours after now, wrapping with % 24. The
        // current hour therefore stays outside it; for example, at 23:xx the window is hours 1 to
        // 3.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        final Application app = SdkTestSupport.startedApp(27, config((hour + 2) % 24, (hour + 4) % 24));
        QuinoaContext quinoaContext = new QuinoaContext(app);
        // Sets the user's in-United-States flag from a Chicago location fix before the checker
        // runs.
        inTheUnitedStates(quinoaContext);
        SdkTestSupport.startStandIn();
        SdkNotificationEventService eventService = SdkNotificationEventService.INSTANCE;
        new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator()).saveNotification(new QuinoaNotification(
                "survey-1", "Tell us", "Two minutes", "http://surveys.talvato.example/s/1", null, 0));
        // Enabling the scheduler is what schedules the checker alarm that alarmIntent below looks
        // up; without it checkerAlarm finds no match.
        Sense360Internal.createPeriodicServiceScheduler(quinoaContext).enableAll();

        // Replays the alarm's saved intent as a broadcast instead of waiting for its trigger time.
        app.sendBroadcast(alarmIntent(app, NotificationCheckerReceiver.class.getName()));
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        SdkTestSupport.await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Tell us", shadowOf(notification).getContentTitle().toString());

        // The "sent" event goes to the server and leaves the store.
        final QuinoaNotificationEventsManager events = new QuinoaNotificationEventsManager(quinoaContext);
        // Exactly one stored event, the "sent" one, is expected before the upload runs.
        SdkTestSupport.await(() -> events.getAllNotificationEvents().size() == 1);
        assertTrue(sentBroadcast(app, "com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_SENT"));
        QuinoaNotificationEvent sent = events.getAllNotificationEvents().iterator().next();
        // Runs the upload task tagged with the event's tag plus ".oneoff". Afterwards the event
        // service holds the fields nid, act "1" and user_id, and the local store is empty.
        SdkTestSupport.runTask(app, NotificationEventUploaderService.class, sent.getTag() + ".oneoff");
        assertEquals("survey-1", eventService.events.get(0).get("nid"));
        assertEquals("1", eventService.events.get(0).get("act"));
        assertEquals("user-7", eventService.events.get(0).get("user_id"));
        assertTrue(events.getAllNotificationEvents().isEmpty());

        // A click opens the survey for this user and is recorded as event 2.
        app.sendBroadcast(shadowOf(notification.contentIntent).getSavedIntent());
        SdkTestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // With no query in the survey URL, the ids follow "?": first user_id, then app_id as the
        // package name, then p=2.
        assertEquals("http://surveys.talvato.example/s/1?user_id=user-7&app_id=" + app.getPackageName() + "&p=2",
                browser.getDataString());
        // The store holds one event again after the upload emptied it, and its action id is 2 for
        // the click.
        SdkTestSupport.await(() -> events.getAllNotificationEvents().size() == 1);
        assertEquals(2, events.getAllNotificationEvents().iterator().next().getActionId());

        // A survey URL with its own query gets the ids after "&".
        Intent click = new Intent(shadowOf(notification.contentIntent).getSavedIntent());
        // extra_survey_url replaces the URL. Because that URL already has "?lang=en", the same ids
        // are appended after "&".
        app.sendBroadcast(click.putExtra("extra_survey_url", "http://surveys.talvato.example/s/1?lang=en"));
        SdkTestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("http://surveys.talvato.example/s/1?lang=en&user_id=user-7&app_id=" + app.getPackageName() + "&p=2",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void insideTheRestrictedHoursTheCheckerMovesToTheirEnd() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window starts at the current hour and ends two hours later, so now falls inside it.
        final Application app = SdkTestSupport.startedApp(27, config(hour, (hour + 2) % 24));
        QuinoaContext quinoaContext = new QuinoaContext(app);
        new QuinoaNotificationManager(quinoaContext, new QuinoaNotificationValidator()).saveNotification(new QuinoaNotification(
                "survey-1", "Tell us", "Two minutes", "http://surveys.talvato.example/s/1", null, 0));
        Sense360Internal.createPeriodicServiceScheduler(quinoaContext).enableAll();

        app.sendBroadcast(alarmIntent(app, NotificationCheckerReceiver.class.getName()));

        // The expected alarm time is the window's end hour at minute zero today. If that is not
        // after now, it moves to tomorrow; for example, at 23:15 the end hour is 1, and today's
        // 01:00 is already past.
        Calendar windowEnd = Calendar.getInstance();
        windowEnd.set(Calendar.HOUR_OF_DAY, (hour + 2) % 24);
        windowEnd.set(Calendar.MINUTE, 0);
        windowEnd.set(Calendar.SECOND, 0);
        windowEnd.set(Calendar.MILLISECOND, 0);
        if (!windowEnd.after(Calendar.getInstance())) {
            windowEnd.add(Calendar.DAY_OF_MONTH, 1);
        }
        final long expected = windowEnd.getTimeInMillis();
        // Waits until the checker alarm is rescheduled to exactly that time in milliseconds.
        SdkTestSupport.await(() -> checkerAlarm(app).triggerAtTime == expected);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Builds a config whose only content is a NOTIFICATION general section holding the restricted
     * start and end hours as strings.
     */
    private static SensorConfigSettings config(int restrictedStart, int restrictedEnd) {
        SensorConfigSettings config = new SensorConfigSettings(42, "test");
        Map<String, String> notification = new HashMap<>();
        notification.put("restrictedStartTimeHour", String.valueOf(restrictedStart));
        notification.put("restrictedEndTimeHour", String.valueOf(restrictedEnd));
        config.addGeneralSection(GeneralConfigType.NOTIFICATION, notification);
        return config;
    }

    private static void inTheUnitedStates(QuinoaContext quinoaContext) {
        Location chicago = new Location("gps");
        chicago.setLatitude(41.88);
        chicago.setLongitude(-87.63);
        new UserDataManager(quinoaContext).updateIsInUnitedStateFromLocation(chicago, new BadAreaLocationValidator());
    }

    /**
     * Scans every scheduled alarm for the one whose saved intent targets
     * NotificationCheckerReceiver by class name, and returns null when none matches.
     */
    private static ShadowAlarmManager.ScheduledAlarm checkerAlarm(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && NotificationCheckerReceiver.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Returns the checker alarm's saved intent so a test can broadcast it directly.
     */
    private static Intent alarmIntent(Application app, String receiver) {
        return shadowOf(checkerAlarm(app).operation).getSavedIntent();
    }

    /**
     * True only if some recorded broadcast has the given action and is limited to this app's
     * package.
     */
    private static boolean sentBroadcast(Application app, String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (Intent intent : intents) {
            if (action.equals(intent.getAction()) && app.getPackageName().equals(intent.getPackage())) {
                return true;
            }
        }
        return false;
    }
}
