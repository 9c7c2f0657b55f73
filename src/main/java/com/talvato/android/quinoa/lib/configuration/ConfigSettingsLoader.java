/*
 * Runs one config download, saves a successful result that carries sensor settings, reloads the
 * shared ConfigProvider from it and keeps any notification. If the SDK is started it also enables
 * the periodic services and starts CollectorService with the config-updated flag. The downloader's
 * own post-execute step runs at the end, whatever the outcome.
 */
package com.talvato.android.quinoa.lib.configuration;

import android.content.Intent;

import com.talvato.android.quinoa.lib.CollectorService;
import com.talvato.android.quinoa.lib.PeriodicServiceScheduler;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.SdkManager;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;

import java.io.File;

/**
 * Downloads the config, saves it, keeps the survey notification it carries and has the collection
 * pick up the new settings.
 */
public class ConfigSettingsLoader {

    private static final Tracer TRACER = new Tracer("ConfigSettingsLoader");

    private final QuinoaContext quinoaContext;
    private final ConfigFileWriter configFileWriter;
    private final PeriodicServiceScheduler periodicServiceScheduler;
    private final QuinoaNotificationManager quinoaNotificationManager;
    private final File targetDirectory;
    private final String fileName;

    public ConfigSettingsLoader(QuinoaContext quinoaContext, ConfigFileWriter configFileWriter,
            PeriodicServiceScheduler periodicServiceScheduler, QuinoaNotificationManager quinoaNotificationManager,
            File targetDirectory, String fileName) {
        this.quinoaContext = quinoaContext;
        this.configFileWriter = configFileWriter;
        this.periodicServiceScheduler = periodicServiceScheduler;
        this.quinoaNotificationManager = quinoaNotificationManager;
        this.targetDirectory = targetDirectory;
        this.fileName = fileName;
    }

    /**
     * True when the download succeeded.
     */
    public boolean download(String userId, int testingFeatureId, ConfigDownloader configDownloader) {
        // The download runs on the calling thread, so callers must not use the main thread.
        ConfigUpdate configUpdate = configDownloader.doInBackground(new ConfigDownloadRequest(userId, testingFeatureId));
        // Success is returned even when no sensor settings came back and nothing was saved.
        boolean success = configUpdate.getStatus() == ConfigSettingsStatus.DOWNLOAD_SUCCESS;

        // A device-info check brings no sensor config; the saved one stays.
        if (success && configUpdate.getConfigSettingsStatusResult().getSensorConfigSettings() != null) {
            // Creates the directory if needed; the write below depends on it existing.
            targetDirectory.mkdirs();
            configFileWriter.write(new File(targetDirectory, fileName), configUpdate.getConfigSettingsStatusResult());
            // Must follow the write so the provider reloads the new file and getConfigId reports
            // the saved id.
            ConfigProvider.INSTANCE.refreshConfig();
            TRACER.trace("Saved config " + ConfigProvider.INSTANCE.getConfigId());

            // A notification is kept only with a saved sensor config; one sent with a device-info
            // reply is dropped.
            if (configUpdate.getNotification() != null) {
                quinoaNotificationManager.saveNotification(configUpdate.getNotification());
            }

            // When the SDK is not started, nothing is scheduled or started; the saved config is
            // used from the next start.
            if (new SdkManager(quinoaContext).isSdkStarted()) {
                periodicServiceScheduler.enableAll();
                Intent intent = quinoaContext.createIntent(CollectorService.class);
                intent.putExtra(CollectorService.EXTRA_CONFIG_UPDATED, true);
                quinoaContext.startService(intent);
            }
        }

        // Called on every path, success or failure, after any save, so the downloader sees the
        // saved state.
        configDownloader.onPostExecute(configUpdate);
        return success;
    }
}
