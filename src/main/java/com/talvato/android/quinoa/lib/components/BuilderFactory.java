/*
 * Maps a component type from the config to a new builder for it, with one method for
 * COMPONENTS-section types and one for CONTINUOUS-section types. Each call creates a fresh builder
 * object, so callers never share builder state. A null or unmapped type yields null rather than an
 * exception, so callers must check the result before calling build. The getByName lookups also
 * return null for names they don't know, so an unknown name in the config reaches these methods as
 * null and comes back as null.
 */
package com.talvato.android.quinoa.lib.components;

import com.talvato.android.quinoa.lib.components.accelerometer.AccelerometerHighFrequencySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.activity.ActivityContinuousEventBuilder;
import com.talvato.android.quinoa.lib.components.ambienttemperature.AmbientTemperatureSensorEventBuilder;
import com.talvato.android.quinoa.lib.components.barometer.BarometerSensorEventBuilder;
import com.talvato.android.quinoa.lib.components.battery.BatteryContinuousEventBuilder;
import com.talvato.android.quinoa.lib.components.bluetooth.BluetoothEventBuilder;
import com.talvato.android.quinoa.lib.components.gyroscope.GyroscopeHighFrequencySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.headphonestate.HeadphoneStateEventBuilder;
import com.talvato.android.quinoa.lib.components.light.LightSensorEventBuilder;
import com.talvato.android.quinoa.lib.components.linearacceleration.LinearAccelerationHighFrequencySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.proximity.ProximitySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.relativehumidity.RelativeHumiditySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.rotationvector.RotationVectorHighFrequencySensorEventBuilder;
import com.talvato.android.quinoa.lib.components.significantmotion.SignificantMotionSensorEventBuilder;
import com.talvato.android.quinoa.lib.components.stepcounter.StepCounterSensorEventBuilder;
import com.talvato.android.quinoa.lib.components.temperature.TemperatureSensorEventBuilder;

/**
 * Finds the builder of each component type the config names.
 */
public class BuilderFactory {

    /**
     * @return the builder of a COMPONENTS section, or null for a type that is not built (BATTERY is
     * queried, not started)
     */
    public IBuildSensorEventComponents getSensorEventBuilder(SensorComponentTypes type) {
        // The null check comes first because a switch on a null enum throws NullPointerException.
        if (type == null) {
            return null;
        }
        // BATTERY has no case and falls to default, as would any constant added to the enum
        // without a matching case here.
        switch (type) {
            case ACCELEROMETER:
                return new AccelerometerHighFrequencySensorEventBuilder();
            // ActivityContinuousEventBuilder is returned here as a sensor builder and in the other
            // method as a continuous builder, so it implements both builder interfaces; the same
            // holds for BatteryContinuousEventBuilder.
            case ACTIVITY:
                return new ActivityContinuousEventBuilder();
            case AMBIENT_TEMPERATURE:
                return new AmbientTemperatureSensorEventBuilder();
            case BAROMETER:
                return new BarometerSensorEventBuilder();
            case BATTERY_EVENT:
                return new BatteryContinuousEventBuilder();
            case BLUETOOTH:
                return new BluetoothEventBuilder();
            case GYROSCOPE:
                return new GyroscopeHighFrequencySensorEventBuilder();
            case HEADPHONE_STATE:
                return new HeadphoneStateEventBuilder();
            case LIGHT:
                return new LightSensorEventBuilder();
            case LINEAR_ACCELERATION:
                return new LinearAccelerationHighFrequencySensorEventBuilder();
            case PROXIMITY:
                return new ProximitySensorEventBuilder();
            case RELATIVE_HUMIDITY:
                return new RelativeHumiditySensorEventBuilder();
            case ROTATION_VECTOR:
                return new RotationVectorHighFrequencySensorEventBuilder();
            case SIGNIFICANT_MOTION:
                return new SignificantMotionSensorEventBuilder();
            case STEP_COUNTER:
                return new StepCounterSensorEventBuilder();
            case TEMPERATURE:
                return new TemperatureSensorEventBuilder();
            // Of the seventeen SensorComponentTypes constants, only BATTERY reaches this line.
            default:
                return null;
        }
    }

    /**
     * @return the builder of a CONTINUOUS section, or null for an unknown type
     */
    public IBuildContinuousComponents getContinuousComponentBuilder(ContinuousComponentTypes type) {
        // Same null guard as above, which covers names that ContinuousComponentTypes.getByName
        // could not match.
        if (type == null) {
            return null;
        }
        // Both ContinuousComponentTypes constants have a case, so default only catches constants
        // added to the enum later.
        switch (type) {
            case ACTIVITY:
                return new ActivityContinuousEventBuilder();
            case BATTERY_EVENT:
                return new BatteryContinuousEventBuilder();
            default:
                return null;
        }
    }
}
