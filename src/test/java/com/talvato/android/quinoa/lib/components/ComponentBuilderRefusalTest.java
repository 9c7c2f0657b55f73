/*
 * Calls each builder from a BuilderFactory directly with crafted config sections. It checks both
 * the exception class and a message fragment, in the order the builder tests them: missing key,
 * zero or negative value, then device, permission or adapter limits. assertRefused fails if build
 * returns. Otherwise it needs the exact class, so a subclass thrown where a plain RuntimeException
 * is expected also fails. The continuous activity builder is checked separately because its build
 * takes other arguments and throws ConfigurationInvalidException.
 */
package com.talvato.android.quinoa.lib.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builders refuse a missing or non-positive config value, a sensor the device lacks, a missing
 * permission and a disabled adapter, each as its code says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComponentBuilderRefusalTest {

    /**
     * Supplies the app and both contexts; its controller is never started here.
     */
    private final CollectionRun run = new CollectionRun();
    private final BuilderFactory factory = new BuilderFactory();

    @Test
    public void sensorBuildersRefuseBadIntervalThenMissingSensor() {
        // LinkedHashMap keeps insertion order so the sensors are tried in a fixed order. Three
        // sensors read interval, and the rest read intervalMs.
        Map<SensorComponentTypes, String> keys = new LinkedHashMap<>();
        keys.put(SensorComponentTypes.LIGHT, "interval");
        keys.put(SensorComponentTypes.BAROMETER, "interval");
        keys.put(SensorComponentTypes.PROXIMITY, "interval");
        keys.put(SensorComponentTypes.AMBIENT_TEMPERATURE, "intervalMs");
        keys.put(SensorComponentTypes.TEMPERATURE, "intervalMs");
        keys.put(SensorComponentTypes.RELATIVE_HUMIDITY, "intervalMs");
        keys.put(SensorComponentTypes.LINEAR_ACCELERATION, "intervalMs");
        keys.put(SensorComponentTypes.ROTATION_VECTOR, "intervalMs");
        keys.put(SensorComponentTypes.ACCELEROMETER, "intervalMs");
        keys.put(SensorComponentTypes.GYROSCOPE, "intervalMs");
        keys.put(SensorComponentTypes.STEP_COUNTER, "intervalMs");

        for (Map.Entry<SensorComponentTypes, String> entry : keys.entrySet()) {
            IBuildSensorEventComponents builder = factory.getSensorEventBuilder(entry.getKey());
            String key = entry.getValue();
            // Each sensor walks through three refusals. The empty section fails the presence check
            // and 0 fails the positive check. 200 passes both, leaving the refusal for a sensor
            // the device lacks.
            assertRefused(builder, section(), RuntimeException.class, "The config key " + key + " must be present");
            assertRefused(builder, section(key, "0"), RuntimeException.class, key + " must be greater than zero");
            assertRefused(builder, section(key, "200"), UnableToBuildEventProducerException.class, "not supported by the device");
        }
        // This sensor needs no key, so an empty section reaches the device check directly.
        assertRefused(factory.getSensorEventBuilder(SensorComponentTypes.SIGNIFICANT_MOTION), section(),
                UnableToBuildEventProducerException.class, "not supported by the device");
        // The empty section fails the intervalMs presence check first.
        assertRefused(factory.getSensorEventBuilder(SensorComponentTypes.HEADPHONE_STATE), section(),
                RuntimeException.class, "The config key intervalMs must be present");
    }

    @Test
    public void bluetoothNeedsPermissionsThenAnEnabledAdapter() {
        IBuildSensorEventComponents builder = factory.getSensorEventBuilder(SensorComponentTypes.BLUETOOTH);
        // -5 is refused like zero, before any permission check.
        assertRefused(builder, section("scanTimeMs", "-5"), RuntimeException.class, "scanTimeMs must be greater than zero");
        assertRefused(builder, section("scanTimeMs", "5000"), UnableToBuildEventProducerException.class,
                "Bluetooth and Bluetooth Admin permissions are required");

        // With the permissions granted and the adapter disabled, only the adapter check can
        // refuse.
        shadowOf(run.app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertRefused(builder, section("scanTimeMs", "5000"), UnableToBuildEventProducerException.class,
                "since it is not enabled");
    }

    @Test
    public void activityNeedsItsIntervalAndPermissionOnBothPaths() {
        IBuildSensorEventComponents sensorPath = factory.getSensorEventBuilder(SensorComponentTypes.ACTIVITY);
        // The sensor path checks interval first, then the permission, which this test never
        // grants.
        assertRefused(sensorPath, section(), RuntimeException.class, "interval must be present");
        assertRefused(sensorPath, section("interval", "60000"), UnableToBuildEventProducerException.class,
                "Activity Recognition permission is required");

        IBuildContinuousComponents continuousPath = factory.getContinuousComponentBuilder(ContinuousComponentTypes.ACTIVITY);
        try {
            // An empty section has no heartbeatIntervalMs, and the message reports it as <= 0.
            continuousPath.build(run.quinoaContext, run.appContext, ConfigProvider.INSTANCE, new ConfigSection(section()));
            fail("built without heartbeatIntervalMs");
        } catch (ConfigurationInvalidException expected) {
            assertTrue(expected.getMessage().contains("heartbeatIntervalMs is <= 0"));
        }
    }

    private void assertRefused(IBuildSensorEventComponents builder, Map<String, String> values,
                               Class<? extends RuntimeException> type, String message) {
        try {
            builder.build(new ConfigSection(values), run.appContext, run.quinoaContext);
            fail(builder.getClass().getSimpleName() + " built with " + values);
        } catch (RuntimeException e) {
            // Classes are compared with equals, so a subclass of the expected type does not match.
            assertEquals(builder.getClass().getSimpleName() + ": " + e, type, e.getClass());
            assertTrue(builder.getClass().getSimpleName() + ": " + e.getMessage(), e.getMessage().contains(message));
        }
    }

    /**
     * Delegates to CollectionRun.section, so the same key, value pairing and odd-count rule apply.
     */
    private static Map<String, String> section(String... keysAndValues) {
        return CollectionRun.section(keysAndValues);
    }
}
