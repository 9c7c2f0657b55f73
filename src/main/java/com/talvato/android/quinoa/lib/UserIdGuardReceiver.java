package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.Intent;

import com.talvato.android.quinoa.lib.helpers.TimeHelper;

/**
 * Broadcast receiver used to get User Identifier, starts a broadcast which acts like a request
 * for the user identifier present on each application on the device. Receivers present on each application
 * on the device with the appropriate action intent filter will be notified of the broadcast and
 * will add their user identifier if they have any. The broadcast is send ordered which means that
 * Quinoa will be able to get the user identifier data from other apps and then process all the
 * data collected
 * The ordered broadcast is started with an initial result code of 100.
 */
public class UserIdGuardReceiver extends BaseReceiver {

    @SuppressWarnings("WeakerAccess")
    static final String TAG = "UserIdGuardReceiver";
    private static final int INITIAL_CODE = 100;

    public UserIdGuardReceiver() {
        super(TAG);
    }

    @Override
    public void receive(Context context, Intent intent) {
        tracer.trace("Running UserId Guard");
        ScheduledServiceManager scheduledServiceManager = getScheduledServiceManager(new QuinoaContext(context));
        scheduledServiceManager.saveLastExecutionTime(UserIdGuardReceiver.TAG);
        Intent getUserIdIntent = new Intent(UserIdRequestReceiver.ACTION_GET_USER_ID);
        context.sendOrderedBroadcast(getUserIdIntent, null, new UserIdResultReceiver(), null, INITIAL_CODE, null, null);
    }

    ScheduledServiceManager getScheduledServiceManager(QuinoaContext quinoaContext) {
        return new ScheduledServiceManager(quinoaContext, new TimeHelper());
    }
}
