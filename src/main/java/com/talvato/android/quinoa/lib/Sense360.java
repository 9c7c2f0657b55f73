package com.talvato.android.quinoa.lib;

import android.content.Context;

import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.helpers.GcmNetworkManagerHelper;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * The host app's entry to the data-collection SDK.
 */
public final class Sense360 {

    /**
     * The device info is logged and the SDK state checked at most once a day.
     */
    static final long DEVICE_INFO_CHECK_INTERVAL_MS = TimeConstants.DAY.numMs(1);

    private Sense360() {
    }

    /**
     * Starts the SDK: makes the user id when there is none, then, when collection may run, marks
     * the SDK started and starts the collector.
     *
     * @return 0 when started, else {@link ServiceController#canStartService()}'s reason
     */
    public static int start(Context context, boolean debugMode) {
        Sense360Internal.init(context);
        QuinoaContext quinoaContext = new QuinoaContext(Sense360Internal.getApplicationContext());
        UserDataManager userDataManager = new UserDataManager(quinoaContext);
        DeviceServices deviceServices = new DeviceServices(quinoaContext);
        SdkManager sdkManager = new SdkManager(quinoaContext);
        sdkManager.setDebugMode(debugMode);

        if (!userDataManager.hasUserId()) {
            userDataManager.saveUserId(deviceServices.getSenseId());
        }

        scheduleDeviceInfoCheck(quinoaContext);

        int status = new ServiceController(quinoaContext, userDataManager, deviceServices,
                new PermissionChecker(new PermissionUtils(), false)).canStartService();
        if (status == ServiceController.START_OK) {
            sdkManager.setSdkStarted(true);
            quinoaContext.startService(quinoaContext.createIntent(CollectorService.class));
        }
        return status;
    }

    /**
     * True while the SDK is not started, e.g. after it was stopped.
     */
    public static boolean isUserOptedOut(Context context) {
        return !new SdkManager(new QuinoaContext(context)).isSdkStarted();
    }

    private static void scheduleDeviceInfoCheck(QuinoaContext quinoaContext) {
        EventTriggerByIntervalController triggerController = new EventTriggerByIntervalController(quinoaContext, new TimeHelper());
        if (triggerController.canTrigger(ConfigDownloadService.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG, DEVICE_INFO_CHECK_INTERVAL_MS)) {
            quinoaContext.getGcmNetworkManager().a(GcmNetworkManagerHelper.buildOneoffTask(ConfigDownloadService.class,
                    ConfigDownloadService.LOG_DEVICE_INFO_AND_CHECK_SDK_STATE_TAG));
        }
    }
}
