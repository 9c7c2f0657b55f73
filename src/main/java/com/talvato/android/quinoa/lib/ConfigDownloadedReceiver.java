/*
 * Receiver run when a config download finishes: it reads the success flag, refreshes
 * ConfigProvider whether or not the download succeeded, and traces the outcome. When the intent
 * names a testing feature, postConfigDownloadAction continues that feature's flow. The survey test
 * schedules its notification checker on success or shows a failure notification. The
 * data-collection test starts location pulling on success or shows a failure notice. Other feature
 * values only trace a warning.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.testing.DataCollectionVerification;
import com.talvato.android.quinoa.lib.testing.SurveyNotificationTesting;
import com.talvato.android.quinoa.lib.testing.TestingFeatureType;

public class ConfigDownloadedReceiver extends BaseReceiver {

    private static final String TAG = "ConfigDownloadedReceiver";

    public static final String EXTRA_SUCCESS = "extra_success";

    public ConfigDownloadedReceiver() {
        super("ConfigDownloadedReceiver");
    }

    @Override
    public void receive(Context context, Intent intent) {
        QuinoaContext quinoaContext = new QuinoaContext(context);
        // A missing extra counts as failure because the default is false.
        boolean success = intent.getBooleanExtra(EXTRA_SUCCESS, false);
        ConfigProvider configProvider = ConfigProvider.INSTANCE;
        // The refresh runs before any testing action, so those actions see the provider state
        // after the reload, and it runs on failure as well.
        configProvider.refreshConfig();
        tracer.trace("Config downloading completed with success: " + success);

        if (intent.hasExtra("extra_testing_feature")) {
            // The cast expects a TestingFeatureType; a value of another type throws
            // ClassCastException, which BaseReceiver.onReceive catches and traces.
            TestingFeatureType testingFeatureType = (TestingFeatureType) intent.getSerializableExtra("extra_testing_feature");
            postConfigDownloadAction(quinoaContext, testingFeatureType, success);
        }
    }


    private void postConfigDownloadAction(QuinoaContext quinoaContext, TestingFeatureType testingFeatureType, boolean success) {
        // A null feature value makes this switch throw NullPointerException, which is also caught
        // and traced by BaseReceiver.onReceive.
        switch (testingFeatureType) {
            case SURVEY:
                SurveyNotificationTesting surveyNotificationTesting = getSurveyNotificationTesting(quinoaContext);
                if (success) {
                    surveyNotificationTesting.scheduleNewNotificationCheckerAlarm();
                } else {
                    surveyNotificationTesting.showConfigDownloadFailedNotification();
                }
                break;
            case DATA_COLLECTION:
                DataCollectionVerification dataCollectionVerification = getDataCollectionVerification(quinoaContext);
                if (success) {
                    dataCollectionVerification.triggerLocationPulling();
                } else {
                    dataCollectionVerification.showNotification("Failed to download config", false);
                }
                break;
            default:
                tracer.traceWarning("Undefined testing feature: " + testingFeatureType);
        }
    }

    /**
     * Both factory methods return new helpers on every call, so each broadcast works with its own
     * instances.
     */
    SurveyNotificationTesting getSurveyNotificationTesting(QuinoaContext quinoaContext) {
        return new SurveyNotificationTesting(quinoaContext);
    }

    DataCollectionVerification getDataCollectionVerification(QuinoaContext quinoaContext) {
        return new DataCollectionVerification(quinoaContext);
    }
}
