/*
 * Applies a sniff-and-tell schedule payload. It sets the sleep alarm from sleep_before_range_time,
 * replaces the stored SniffAndTellConfig with the payload's next range time, sleep time and survey
 * id plus a current timestamp, saves Config, and increments the State sleep count.
 */
package com.nortafen.m2m.internal.actions;

import android.content.Context;

import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.geofence.Config;
import com.nortafen.m2m.internal.geofence.SniffAndTellConfig;
import com.nortafen.m2m.internal.geofence.locations.LocationFixService;
import com.nortafen.m2m.internal.log.Log;

import java.util.Date;

import org.json.JSONObject;

public class SATConfigActionHandler extends ActionHandler {

    private static String logTag = "inmarket." + SATConfigActionHandler.class.getSimpleName();
    private Context currentContext;

    public SATConfigActionHandler(JSONObject data) {
        super(data);
        currentContext = null;
    }

    @Override
    protected void handle2(ActionHandlerContext context) {

        currentContext = context.getContext();


        Config m2mConfig;

        m2mConfig = Config.getInstance(currentContext);

        // A new object replaces the stored config wholesale, so values not set below, such as the
        // range time before survey, are not carried over.
        SniffAndTellConfig satConfig = new SniffAndTellConfig();

        // The cast truncates; a missing key gives 0, which is passed to schedule as is.
        int sleepIntervalPreRange = (int) data.optLong("sleep_before_range_time", 0L);
        Log.debugLogger.info("inmarket.M2M", "static startSleeping() SPECIAL entered for " + currentContext.getPackageName() + " for " + LocationFixService.sleepInterval + " with " + sleepIntervalPreRange);
        IBeaconConsumerService.AlarmManagerSchedulerAndReceiver.schedule(currentContext, IBeaconConsumerService.SLEEP_ALARM, sleepIntervalPreRange);


        satConfig.setNextRangeTime(data.optLong("next_range_time", 0));
        satConfig.setSleepBeforeRangeTime(data.optLong("sleep_before_range_time", 0));
        // A missing survey_id stores null, the same value the queue handler sets when it resets a
        // survey.
        satConfig.setSurveyId(data.optString("survey_id", null));
        Date current_date = new Date();
        long current_time = current_date.getTime();
        // Milliseconds here, whereas the queue handler stamps its payload copy in seconds.
        satConfig.setTimestamp(current_time);

        // Save SAT info
        m2mConfig.setSniffAndTellConfig(satConfig);
        m2mConfig.save();
        State.getInstance().incrementSleepCount();
    }
}
