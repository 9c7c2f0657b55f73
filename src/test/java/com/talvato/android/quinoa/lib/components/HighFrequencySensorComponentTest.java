/*
 * Checks that accelerometer and gyroscope readings are each recorded as a CSV row of x, y, z and a
 * time, kept apart by event type, and that stopping collection unregisters every listener.
 * Robolectric's shadow sensor manager takes the place of hardware. Sensors are added before the
 * run starts so that they exist when collection registers its listeners. Events are then pushed
 * straight to those listeners, so every reading sent is expected as one row.
 */
package com.talvato.android.quinoa.lib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

/**
 * The high-frequency components (accelerometer, gyroscope) run by the continuous collection:
 * every reading becomes a CSV row of its axes and time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HighFrequencySensorComponentTest {

    @Test
    public void everyReadingIsRecordedAsCsvRow() throws Exception {
        CollectionRun run = new CollectionRun();
        ShadowSensorManager shadowSensorManager =
                shadowOf((SensorManager) run.app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowSensorManager.addSensor(accelerometer);
        shadowSensorManager.addSensor(gyroscope);

        SensorConfigSettings config = new SensorConfigSettings(7, "test");
        // The 20 ms interval does not drop readings here: all three events sent below are expected
        // as rows.
        config.addSensorSection(SensorComponentTypes.ACCELEROMETER, CollectionRun.section("intervalMs", "20"));
        config.addSensorSection(SensorComponentTypes.GYROSCOPE, CollectionRun.section("intervalMs", "20"));
        run.start(config);

        // Taken before any event is sent, so the time cell of each row, in wall-clock
        // milliseconds, must be at least this.
        long before = System.currentTimeMillis();
        shadowSensorManager.sendSensorEventToListeners(reading(accelerometer, 0.5f, -1.25f, 9.75f), accelerometer);
        shadowSensorManager.sendSensorEventToListeners(reading(accelerometer, 0.75f, -1f, 9.5f), accelerometer);
        shadowSensorManager.sendSensorEventToListeners(reading(gyroscope, 0.01f, 0.02f, -0.03f), gyroscope);

        List<String> accelerometerRows = run.csvRows(EventTypes.ACCELEROMETER, 2);
        assertEquals(2, accelerometerRows.size());
        // The -1 limit keeps trailing empty cells, so a short or padded row would show up in the
        // cell count.
        String[] cells = accelerometerRows.get(0).split(",", -1);
        assertEquals("0.5", cells[0]);
        assertEquals("-1.25", cells[1]);
        assertEquals("9.75", cells[2]);
        assertTrue(Long.parseLong(cells[3]) >= before);
        // Whole floats keep their decimal point: -1f is written as -1.0.
        assertTrue(accelerometerRows.get(1).startsWith("0.75,-1.0,9.5,"));

        // The gyroscope reading lands only in its own rows, which is why the accelerometer count
        // above stays at 2.
        List<String> gyroscopeRows = run.csvRows(EventTypes.GYROSCOPE, 1);
        assertEquals(1, gyroscopeRows.size());
        assertTrue(gyroscopeRows.get(0).startsWith("0.01,0.02,-0.03,"));

        run.controller.stopDataCollection();
        // Stopping must unregister every listener the components registered with the sensor
        // manager.
        assertTrue(shadowSensorManager.getListeners().isEmpty());
    }

    /**
     * Builds a three-axis event stamped with elapsed-realtime nanoseconds, as framework sensor
     * events are.
     */
    private static android.hardware.SensorEvent reading(Sensor sensor, float x, float y, float z) {
        return SensorEventBuilder.newBuilder()
                .setSensor(sensor)
                .setValues(new float[] {x, y, z})
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build();
    }
}
