/*
 * Writes internal diagnostic events into the regular event directory through a recorder that is
 * built anew for every call. log is the gate. It refuses location data that is flagged as not
 * hidden, gives up without a usable context, and writes ERROR and FUSED_LOCATION events always but
 * every other type only when the visit detector config section enables debug logging. The logNoLoc
 * overloads wrap a class name, method name and extra values into a GenericEventData and always
 * route through the singleton. The Android and Quinoa contexts are resolved lazily on first use
 * and then cached.
 */
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.util.Log;

import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.BaseEventData;
import com.talvato.android.quinoa.lib.components.EventTypes;
import com.talvato.android.quinoa.lib.components.ParentEventTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.events.EventItemFile;
import com.talvato.android.quinoa.lib.events.EventItemFileDirectory;
import com.talvato.android.quinoa.lib.events.EventItemFileManagerPersistent;
import com.talvato.android.quinoa.lib.events.EventItemFileTypes;
import com.talvato.android.quinoa.lib.events.EventItemIdGenerator;
import com.talvato.android.quinoa.lib.events.EventItemRecorder;
import com.talvato.android.quinoa.lib.events.EventItemRecorderAutoClosable;
import com.talvato.android.quinoa.lib.events.EventItemTypes;
import com.talvato.android.quinoa.lib.events.EventItemWriterJson;
import com.talvato.android.quinoa.lib.events.GenericEventData;
import com.talvato.android.quinoa.lib.helpers.TimeHelper;
import com.talvato.android.quinoa.lib.visit.VisitDetectorEventItemRecorder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A class that records "general" events for the purposes of tracking some internal behavior in the SDK.
 * <p/>
 * Events other than errors and fused locations are only logged if debugLoggingEnabled is true in the
 * visit detector section of the remote configuration data.
 */
public class GeneralEventLogger {
    /**
     * The singleton's constructor resolves the QuinoaContext during class initialization, using
     * whatever application context is available at that moment.
     */
    public static final GeneralEventLogger INSTANCE = new GeneralEventLogger();
    private static final String TAG = GeneralEventLogger.class.getSimpleName();

    private static final int DEFAULT_MAX_GENERAL_FILE_SIZE_KB = 1000;
    private static final String DEBUG_LOGGING_ENABLED = "debugLoggingEnabled";


    private Context context;
    private QuinoaContext quinoaContext;

    /**
     * Resolves the QuinoaContext eagerly, so later calls reuse the cached instance instead of
     * retrying the lookup.
     */
    GeneralEventLogger() {
        getQuinoaContext();
    }

    /**
     * Takes both contexts directly instead of resolving them lazily, so the global application
     * context is never consulted for this instance.
     */
    GeneralEventLogger(Context context, QuinoaContext quinoaContext) {
        this.context = context;
        this.quinoaContext = quinoaContext;
    }

    /**
     * Creates an event metadata object that wraps the given <code>data</code> and attempts to write it to a local file.
     * If logging is not enabled, this method here will not log an event.
     *
     * @param data                    data about the event.
     * @param hasUnobfuscatedLocation true if the data wraps a location that is not obfuscated. If this is true, this method will throw an exception.
     * @return true if the event was written
     * @throws RuntimeException if hasUnobfuscatedLocation is true
     */
    public boolean log(BaseEventData data, boolean hasUnobfuscatedLocation) {
        // This check comes before the context check, so a caller passing true gets the exception
        // even when nothing could have been written.
        if (hasUnobfuscatedLocation) {
            throw new RuntimeException("Location data must be obfuscated to be logged");
        }

        if (getQuinoaContext() == null || getQuinoaContext().getContext() == null) {
            Log.e(TAG, "No context available to log event: " + data.toString());
            return false;
        }

        // An ERROR or FUSED_LOCATION event is written regardless of configuration. For example, a
        // LOW_MEMORY event with no config loaded yet makes isDebugLoggingEnabled return false, so
        // the method returns false without writing anything.
        if ((data.getEventType() == EventTypes.ERROR
            || data.getEventType() == EventTypes.FUSED_LOCATION)
            || isDebugLoggingEnabled()) {

            // Each accepted event builds a new recorder, so the file size limit and the AppContext
            // (config id, user ids, ad info) are re-read from configuration on every call.
            buildRecorder(quinoaContext).onEventOccured(new GeneralEventItemSource(quinoaContext, ConfigProvider.INSTANCE.getConfigId()), data);
            return true;
        }
        return false;
    }

    public boolean logNoLoc(EventTypes eventType, Class<?> clazz, String method) {
        Map<String, String> map = new HashMap<>();
        map.put("class", clazz.getSimpleName());
        map.put("method", method);
        // Routes through INSTANCE rather than this, so an instance built with the two-argument
        // constructor still logs with the singleton's contexts.
        return GeneralEventLogger.INSTANCE.log(new GenericEventData(new Date(), eventType, map), false);
    }

    public boolean logNoLoc(EventTypes eventType, Class<?> clazz, String method, String msg) {
        Map<String, String> map = new HashMap<>();
        map.put("class", clazz.getSimpleName());
        map.put("method", method);
        map.put("msg", msg);
        return GeneralEventLogger.INSTANCE.log(new GenericEventData(new Date(), eventType, map), false);
    }

    public boolean logNoLoc(EventTypes eventType, Class<?> clazz, String method, Map<String, String> additionalData) {
        Map<String, String> map = new HashMap<>();
        map.put("class", clazz.getSimpleName());
        map.put("method", method);
        // additionalData is copied in after class and method, so a caller key named "class" or
        // "method" overwrites those values. A null map makes putAll throw NullPointerException
        // before anything is logged.
        map.putAll(additionalData);
        return GeneralEventLogger.INSTANCE.log(new GenericEventData(new Date(), eventType, map), false);
    }

    /**
     * Closes off the current file for Visit Detector events and prepares a new file for writing.
     */
    public void rolloverFile() {
        // Uses the same context guard as log, but only writes to the Android log and does not
        // throw when no context exists.
        if (getQuinoaContext() != null && getQuinoaContext().getContext() != null) {
            VisitDetectorEventItemRecorder recorder = buildRecorder(quinoaContext);
            recorder.rolloverFile(false);
        } else {
            Log.e(TAG, "No context available to roll over file.");
        }
    }

    /**
     * The parameter supplies the event directory, file manager and device services, but
     * getAppContext reads the quinoaContext field, so the two can differ if another context is
     * passed in.
     */
    VisitDetectorEventItemRecorder buildRecorder(QuinoaContext quinoaContext) {
        EventItemFileDirectory eventItemFileDirectory = new EventItemFileDirectory(quinoaContext.getEventDirectory(EventItemTypes.REGULAR));
        // Configured in kilobytes; with the default of 1000 the file limit is 1,024,000 bytes. The
        // "VisitDetector" key separates this file's persisted state from the continuous service's
        // files.
        int maxGeneralFileSize =
                ConfigProvider.INSTANCE.getGeneralConfigValue(GeneralConfigType.EVENT_UPLOAD, "maxVisitDetectorFileSizeKb", DEFAULT_MAX_GENERAL_FILE_SIZE_KB).intValue() * 1024;
        EventItemFile eventItemFile = new EventItemFile(
                eventItemFileDirectory,
                EventItemFileTypes.REGULAR,
                new EventItemFileManagerPersistent(quinoaContext, "VisitDetector"),
                maxGeneralFileSize,
                0);
        EventItemRecorder eventItemRecorder = new EventItemRecorder(
                eventItemFile,
                new EventItemWriterJson(new TimeHelper(), new EventItemIdGenerator(), new DeviceServices(quinoaContext)),
                getAppContext());

        EventItemRecorderAutoClosable eventItemRecorderAutoClosable = new EventItemRecorderAutoClosable(eventItemRecorder);
        return new VisitDetectorEventItemRecorder(eventItemRecorderAutoClosable);
    }

    private AppContext getAppContext() {
        SensorConfigSettings configuration = loadConfig();
        int configId = configuration != null ? configuration.getConfigId() : -1;
        return createAppContext(configId, getUserDataManager());
    }

    AppContext createAppContext(int configId, UserDataManager userDataManager) {
        String appUserId = userDataManager.getUserId();
        // Even general events are tagged with ParentEventTypes.CONTINUOUS, the same parent type
        // the continuous service uses.
        return new AppContext.Builder(configId, quinoaContext.getAppId(), quinoaContext.getAppVersion(),
                appUserId, ParentEventTypes.CONTINUOUS)
                .setThirdPartyUserId(userDataManager.getThirdPartyUserId())
                .setAdInfo(userDataManager.getAdUserId(), userDataManager.isLimitAdTrackingEnabled())
                .build();
    }

    SensorConfigSettings loadConfig() {
        ConfigSettingsStatusResult result = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();
        if (result != null) {
            return result.getSensorConfigSettings();
        }
        return null;
    }

    UserDataManager getUserDataManager() {
        return new UserDataManager(quinoaContext);
    }

    boolean isDebugLoggingEnabled() {
        ConfigSettingsStatusResult settingsStatusResult = ConfigProvider.INSTANCE.getConfigSettingsStatusResult();

        // Any missing layer of configuration counts as debug logging disabled, so before the first
        // config arrives only ERROR and FUSED_LOCATION events are written.
        if (settingsStatusResult == null || settingsStatusResult.getSensorConfigSettings() == null) {
            return false;
        }

        GeneralConfigSection generalConfigSection =
            settingsStatusResult.getSensorConfigSettings().getGeneralSections().get(GeneralConfigType.VISIT_DETECTOR.toString());

        if (generalConfigSection != null) {
            Boolean debugLoggingEnabled = generalConfigSection.getBooleanValue(DEBUG_LOGGING_ENABLED);
            // A section that lacks the key, or returns null for it, also yields false.
            return debugLoggingEnabled != null ? debugLoggingEnabled.booleanValue() : false;
        }

        return false;
    }

    private Context getContext() {
        if (context == null) {
            // Falls back to the global application context on first use; the result is cached even
            // if it is null.
            context = Sense360Internal.getApplicationContext();
        }
        return context;
    }

    QuinoaContext getQuinoaContext() {
        // Created at most once and then reused, so a QuinoaContext built before the application
        // context was ready is kept for the life of this instance.
        if (quinoaContext == null) {
            quinoaContext = new QuinoaContext(getContext());
        }
        return quinoaContext;
    }
}
