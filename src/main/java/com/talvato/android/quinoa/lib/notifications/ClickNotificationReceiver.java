package com.talvato.android.quinoa.lib.notifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.UserDataManager;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Manages handling of notification clicks
 */
public class ClickNotificationReceiver extends BaseNotificationReceiver {

    private static final Tracer TRACER = new Tracer("ClickNotificationReceiver");

    public ClickNotificationReceiver() {
        super("ClickNotificationReceiver");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void receiveAsync(Context context, Intent intent) {
        TRACER.trace("Notification clicked");

        QuinoaContext quinoaContext = getQuinoaContext(context);

        // open the survey URL in the web browser unless the custom handler redirects it
        String handler = intent.getStringExtra("extra_redirect_handler");
        String surveyUrl = appendParamsToUrl(quinoaContext, intent.getStringExtra("extra_survey_url"));

        // With an empty URL nothing happens: no browser, no broadcast, no click event, and
        // refreshing keeps running.
        if (!TextUtils.isEmpty(surveyUrl)) {

            // With no handler extra, or the library's own handler value, the browser opens here;
            // any other handler leaves opening to the client, which still gets the broadcast
            // carrying the URL.
            if (handler == null || handler.equals("sense360")) {
                openSurveyUrlInBrowser(context, surveyUrl);
            }

            // send intent to clients about clicked notification
            Intent notificationIntent = new Intent("com.talvato.android.quinoa.lib.intent.action.NOTIFICATION_CLICKED");
            notificationIntent.putExtra("survey_url", surveyUrl);
            notifyClients(context, notificationIntent);

            // Action code 2 marks a click.
            saveAndSendEvent(quinoaContext, intent.getStringExtra(
                    "extra_notification_id"),
                    2);

            // stop the notification refreshing after a notification has been clicked
            NotificationRefresherController notificationRefresherController = getNotificationRefresherController(quinoaContext);
            notificationRefresherController.stopRefreshing();
        }
    }


    /**
     * Opens the given survey url in the web browser
     */
    private void openSurveyUrlInBrowser(Context context, String surveyUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(surveyUrl));
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK needs
        // API 11, hence the TargetApi, and only takes effect together with NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Constructs the survey URL from the notification with the appended query params
     */
    private String appendParamsToUrl(QuinoaContext quinoaContext, String surveyUrl) {
        String userId = getUserDataManager(quinoaContext).getUserId();
        String appId = quinoaContext.getAppId();
        String appendedParamsUrl = null;
        if (TextUtils.isEmpty(surveyUrl)) {
            return surveyUrl;
        }
        String separator = surveyUrl.contains("?") ? "&" : "?";

        // Only the two ids are URL-encoded; the survey URL is used as given. E.g. survey URL S,
        // user "a b", app "c" gives S?user_id=a+b&app_id=c&p=2 (with "&" instead of "?" if S has a query).
        try {
            appendedParamsUrl = surveyUrl + separator + "user_id=" + URLEncoder.encode(userId, "utf-8") + "&app_id=" + URLEncoder.encode(appId, "utf-8") + "&p=2";
        } catch (UnsupportedEncodingException e) {
            TRACER.traceError(e);
        }

        return appendedParamsUrl;
    }

    UserDataManager getUserDataManager(QuinoaContext quinoaContext) {
        return new UserDataManager(quinoaContext);
    }

    NotificationRefresherController getNotificationRefresherController(QuinoaContext quinoaContext) {
        TimeHelper timeHelper = new TimeHelper();
        return new NotificationRefresherController(quinoaContext, timeHelper);
    }
}
