/*
 * Turns Android power and battery broadcasts into battery events for listeners. start registers
 * one BatteryChangedReceiver for five actions. processIntent splits each intent it receives into
 * as many as four BatterySensorEventData items: action, status, AC plug and USB plug. Each item
 * carries the level computed by getLevelFromIntent, and submitBatteryEventItem hands every item to
 * each callback in the callbacks list. The isStarted flag guards both start and stop, so stop
 * unregisters the receiver only after a matching start, and repeated calls of either are ignored.
 */
package com.talvato.android.quinoa.lib.components.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.EventComponentStatuses;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.IControlContinuousEventProducer;
import com.talvato.android.quinoa.lib.components.IRecordEventData;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatteryContinuousEventProducer implements IControlComponentSourceEventProducers, IControlContinuousEventProducer {

    private static final Tracer TRACER = new Tracer("BatteryContinuousEventProducer");
    /**
     * getLevelFromIntent returns this whenever the scale extra is missing or not positive, so
     * listeners can tell an unknown level from a computed one.
     */
    private static final float UNKNOWN_BATTERY_LEVEL = -1f;

    private AppContext appContext;
    /**
     * Listeners are kept in the order they were added. Duplicates are allowed, so a callback added
     * twice gets each event twice, and removeCallback drops only the first occurrence.
     */
    private final List<IRecordEventData> callbacks = new ArrayList<>();
    /**
     * Each start replaces this field, and stop reads it to unregister that same instance.
     */
    BatteryChangedReceiver batteryChangedReceiver;

    private boolean isStarted = false;

    public BatteryContinuousEventProducer(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public void addCallback(IRecordEventData callback) {
        callbacks.add(callback);
    }

    @Override
    public void removeCallback(IRecordEventData callback) {
        callbacks.remove(callback);
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return "Battery Events";
    }

    @Override
    public void start(QuinoaContext context) {
        if (!isStarted) {
            TRACER.trace("start");

            // The flag is set before registering, so a second start call returns early and never
            // registers a second receiver.
            isStarted = true;

            registerBatteryChangedReceiver(context);
        }
    }

    @Override
    public void stop(QuinoaContext context) {
        if (isStarted) {
            TRACER.trace("stop");

            isStarted = false;

            // Unregisters the receiver created by the last start. The field itself is left set, so
            // toString still shows it after stopping.
            context.unregisterReceiver(batteryChangedReceiver);
        }
    }

    @Override
    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    @Override
    public EventComponentStatuses getStatus() {
        return isStarted ? EventComponentStatuses.STARTED : EventComponentStatuses.STOPPED;
    }

    @Override
    public SensorComponentTypes getType() {
        return SensorComponentTypes.BATTERY_EVENT;
    }

    private void registerBatteryChangedReceiver(QuinoaContext context) {
        // All five actions go to the same receiver: power connected and disconnected, battery
        // changed, and the battery low and okay actions.
        IntentFilter batteryIntentFilter = new IntentFilter();
        batteryIntentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryIntentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_LOW);
        batteryIntentFilter.addAction(Intent.ACTION_BATTERY_OKAY);

        batteryChangedReceiver = new BatteryChangedReceiver();
        context.registerReceiver(batteryChangedReceiver, batteryIntentFilter);
    }

    private void submitBatteryEventItem(BatteryEventType batteryEventType, float batteryLevel) {
        // A new timestamp is taken for each submission, so the several events split from one
        // intent each carry their own time. The same event instance goes to every callback.
        BatterySensorEventData batteryEvent = new BatterySensorEventData(new Date(), batteryEventType, batteryLevel);
        for (IRecordEventData callback : callbacks) {
            callback.onEventOccured(this, batteryEvent);
        }
    }

    @Override
    public String toString() {
        return "BatteryContinuousEventProducer{" +
                "appContext=" + appContext +
                ", callbacks=" + callbacks +
                ", batteryChangedReceiver=" + batteryChangedReceiver +
                ", isStarted=" + isStarted +
                '}';
    }

    class BatteryChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any exception during processing is traced rather than thrown, so it never leaves
            // onReceive. Events already submitted for that intent stay delivered.
            try {
                processIntent(intent);
            } catch(Exception e) {
                TRACER.traceError(e);
            }
        }

        void processIntent(Intent intent) {
            // The level is read once and shared by every event this intent produces.
            float batteryLevel = getLevelFromIntent(intent);

            // Each step looks at a different part of the intent, so one intent can yield several
            // events. Example: a battery-changed intent while charging from USB gives no action
            // event, a BATTERY_STATUS_CHARGING event and a BATTERY_PLUGGED_USB event.
            processActionName(intent, batteryLevel);
            processBatteryStatus(intent, batteryLevel);
            processBatteryPlugged(intent, batteryLevel);
        }

        private void processActionName(Intent intent, float batteryLevel) {
            // Only the low and okay actions produce an event here. The other three registered
            // actions reach the default branch and are traced as warnings, while their status and
            // plug extras are still handled by the next two steps.
            switch (intent.getAction()) {
                case Intent.ACTION_BATTERY_LOW:
                    submitBatteryEventItem(BatteryEventType.ACTION_BATTERY_LOW, batteryLevel);
                    break;

                case Intent.ACTION_BATTERY_OKAY:
                    submitBatteryEventItem(BatteryEventType.ACTION_BATTERY_OKAY, batteryLevel);
                    break;

                default:
                    TRACER.traceWarning("Unknown intent action: " + intent.getAction());
            }
        }

        private void processBatteryStatus(Intent intent, float batteryLevel) {
            // A missing status extra yields -1, which matches no case and only produces a warning.
            int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            switch (batteryStatus) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    submitBatteryEventItem(BatteryEventType.BATTERY_STATUS_CHARGING, batteryLevel);
                    break;

                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    submitBatteryEventItem(BatteryEventType.BATTERY_STATUS_DISCHARGING, batteryLevel);
                    break;

                case BatteryManager.BATTERY_STATUS_FULL:
                    submitBatteryEventItem(BatteryEventType.BATTERY_STATUS_FULL, batteryLevel);
                    break;

                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    submitBatteryEventItem(BatteryEventType.BATTERY_STATUS_NOT_CHARGING, batteryLevel);
                    break;

                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    submitBatteryEventItem(BatteryEventType.BATTERY_STATUS_UNKNOWN, batteryLevel);
                    break;

                default:
                    TRACER.traceWarning("Unknown battery status: " + batteryStatus);
            }
        }

        private void processBatteryPlugged(Intent intent, float batteryLevel) {
            // EXTRA_PLUGGED is read as a bit mask, so the two checks are independent. A value with
            // both the AC and USB bits set emits two events, and 0 (also the default when the
            // extra is missing) emits none. Bits other than AC and USB are ignored.
            int pluggedStatus = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);

            if ((pluggedStatus & BatteryManager.BATTERY_PLUGGED_AC) > 0) {
                submitBatteryEventItem(BatteryEventType.BATTERY_PLUGGED_AC, batteryLevel);
            }
            if ((pluggedStatus & BatteryManager.BATTERY_PLUGGED_USB) > 0) {
                submitBatteryEventItem(BatteryEventType.BATTERY_PLUGGED_USB, batteryLevel);
            }
        }
    }

    /**
     * Tries to determine the battery level from the intent.
     * @return float, -1 unknown
     */
    public float getLevelFromIntent(Intent startIntent) {
        int level = startIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = startIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        float batteryLevel = UNKNOWN_BATTERY_LEVEL;

        // A missing or zero scale leaves the level unknown. Example: level 45 and scale 100 give
        // 45, the same percentage BatteryLevelQueryableComponent reports.
        if (scale > 0) {
            // Casting to float before dividing keeps the fraction, where integer division of 45 by
            // 100 would give 0. A missing level with scale 100 gives -1 / 100 * 100 = -1, the same
            // value as unknown.
            float ratio = (float)level / (float)scale;
            batteryLevel = ratio * 100f;
        }

        return batteryLevel;
    }
}
