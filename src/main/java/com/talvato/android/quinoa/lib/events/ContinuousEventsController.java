/*
 * Starts and stops the producers that feed events to the async recorder. startDataCollection
 * builds one producer per entry of the config's sensor and continuous sections, looking each name
 * up in BuilderFactory; each producer gets the recorder as callback, is started and is kept in a
 * list. stopDataCollection stops each producer, detaches the recorder and clears the list. The
 * public methods are synchronized on the controller, so a restart can't interleave with a stop,
 * and the list doubles as the started flag.
 */
package com.talvato.android.quinoa.lib.events;

import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.BuilderFactory;
import com.talvato.android.quinoa.lib.components.ContinuousComponentTypes;
import com.talvato.android.quinoa.lib.components.ContinuousConfigSectionComparator;
import com.talvato.android.quinoa.lib.components.IBuildContinuousComponents;
import com.talvato.android.quinoa.lib.components.IBuildSensorEventComponents;
import com.talvato.android.quinoa.lib.components.IControlComponentSourceEventProducers;
import com.talvato.android.quinoa.lib.components.SensorComponentTypes;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigProvider;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the producers of the components the config names (its COMPONENTS and CONTINUOUS sections)
 * and records their events. A component that can't be built is skipped.
 */
public class ContinuousEventsController {

    private static final Tracer TRACER = new Tracer("ContinuousEventsController");

    private final QuinoaContext quinoaContext;
    private final BuilderFactory builderFactory;
    private final ContinuousConfigSectionComparator configSectionComparator;
    private final EventItemRecorderAsync eventItemRecorder;
    /**
     * Only producers that were built and started end up here; an empty list means nothing is
     * running.
     */
    private final List<IControlComponentSourceEventProducers> producers = new ArrayList<>();
    /**
     * The config the running producers were built from, compared with the next config to skip
     * needless restarts.
     */
    private SensorConfigSettings currentConfig;

    public ContinuousEventsController(QuinoaContext quinoaContext, BuilderFactory builderFactory,
            ContinuousConfigSectionComparator configSectionComparator, EventItemRecorderAsync eventItemRecorder) {
        this.quinoaContext = quinoaContext;
        this.builderFactory = builderFactory;
        this.configSectionComparator = configSectionComparator;
        this.eventItemRecorder = eventItemRecorder;
    }

    public synchronized boolean isStarted() {
        return !producers.isEmpty();
    }

    /**
     * Starts the configured producers. Running producers are kept when the config's components
     * didn't change, unless forced. Without a config nothing runs.
     */
    public synchronized void startDataCollection(SensorConfigSettings config, AppContext appContext, boolean force) {
        if (config == null) {
            TRACER.trace("No config, nothing to collect");
            stopDataCollection();
            return;
        }
        // When the comparator finds the same components, the running producers are kept even if
        // other parts of the config changed; force bypasses this. If the last start built no
        // producers, isStarted is false and the config is built again.
        if (isStarted() && !force && configSectionComparator.isSame(currentConfig, config)) {
            TRACER.trace("Components unchanged, collection keeps running");
            return;
        }
        // Old producers are stopped before new ones start, so the two sets never feed the recorder
        // at the same time.
        stopDataCollection();
        currentConfig = config;

        for (Map.Entry<String, ConfigSection> entry : config.getSensorSections().entrySet()) {
            IBuildSensorEventComponents builder = builderFactory.getSensorEventBuilder(SensorComponentTypes.getByName(entry.getKey()));
            if (builder == null) {
                TRACER.traceWarning("No builder for component " + entry.getKey());
                continue;
            }
            try {
                // A RuntimeException from building or starting skips only this component; the rest
                // still start.
                startProducer(builder.build(entry.getValue(), appContext, quinoaContext));
            } catch (RuntimeException e) {
                TRACER.traceWarning("Component " + entry.getKey() + " not started: " + e.getMessage());
            }
        }

        for (Map.Entry<String, ConfigSection> entry : config.getContinuousSections().entrySet()) {
            IBuildContinuousComponents builder = builderFactory.getContinuousComponentBuilder(ContinuousComponentTypes.getByName(entry.getKey()));
            if (builder == null) {
                TRACER.traceWarning("No builder for continuous component " + entry.getKey());
                continue;
            }
            try {
                // Continuous builders also receive the shared ConfigProvider instance.
                startProducer(builder.build(quinoaContext, appContext, ConfigProvider.INSTANCE, entry.getValue()));
            } catch (RuntimeException e) {
                TRACER.traceWarning("Continuous component " + entry.getKey() + " not started: " + e.getMessage());
            }
        }
        TRACER.trace("Started " + producers.size() + " components");
    }

    public synchronized void stopDataCollection() {
        for (IControlComponentSourceEventProducers producer : producers) {
            try {
                // Each producer is stopped and then detached; an error is logged and the loop goes
                // on with the next producer.
                producer.stop(quinoaContext);
                producer.removeCallback(eventItemRecorder);
            } catch (RuntimeException e) {
                TRACER.traceWarning("Failed to stop " + producer.getName() + ": " + e.getMessage());
            }
        }
        producers.clear();
    }

    private void startProducer(IControlComponentSourceEventProducers producer) {
        // The callback is attached before start, so events fired during start reach the recorder;
        // the producer joins the list only after start returns.
        producer.addCallback(eventItemRecorder);
        producer.start(quinoaContext);
        producers.add(producer);
    }
}
