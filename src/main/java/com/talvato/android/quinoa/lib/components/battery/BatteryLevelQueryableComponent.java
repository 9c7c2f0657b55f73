/*
 * Answers on-demand battery-level queries instead of pushing events. query reads the current
 * battery-changed intent through getBatteryLevel and wraps the percentage in a
 * BatteryLevelSensorEventData stamped with the current time. The lifecycle and callback methods do
 * nothing, and getStatus always reports STARTED, so the component is always ready to be queried.
 */
package com.talvato.android.quinoa.lib.components.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlQueryableComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.events.IHaveEventData;

import java.util.Date;

public class BatteryLevelQueryableComponent implements IControlQueryableComponentSourceEventProducers {

    private AppContext appContext;
    private static final float ONE_HUNDRED_PERCENT = 100f;

    public BatteryLevelQueryableComponent(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public IHaveEventData query(QuinoaContext context) {
        float batteryLevel = getBatteryLevel(context) ;
        return new BatteryLevelSensorEventData(new Date(), batteryLevel);
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "Battery";
    }

    @Override
    public void addCallback(IRecordEventData eventCallback) {
        // Not used for battery
    }

    @Override
    public void removeCallback(IRecordEventData eventCallback) {
        // Not used for battery
    }

    @Override
    public void start(QuinoaContext context) {
        // Not sensible for battery
    }

    @Override
    public void stop(QuinoaContext context) {
        // Not sensible for battery
    }

    @Override
    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public EventComponentStatuses getStatus() {
        // Not sensible for battery
        return EventComponentStatuses.STARTED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.BATTERY;
    }

    private float getBatteryLevel(QuinoaContext context) {

        // Registering a null receiver for the battery-changed action registers nothing and only
        // returns the current sticky intent, so nothing has to be unregistered afterwards.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryPct = -1f;
        // If either extra is missing, the result stays -1. Example: level 3 and scale 4 give 3 /
        // 4.0 * 100 = 75.0, because the float cast on the scale keeps 3 / 4 from truncating to 0.
        if (level != -1 && scale != -1) {
            batteryPct = level / (float) scale * ONE_HUNDRED_PERCENT;
        }

        return batteryPct;
    }

    @Override
    public String toString() {
        return "BatteryLevelQueryableComponent{" +
                "appContext=" + appContext +
                '}';
    }
}
