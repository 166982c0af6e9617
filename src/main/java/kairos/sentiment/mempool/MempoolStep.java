package kairos.sentiment.mempool;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import kairos.config.MempoolConfig;
import kairos.config.PipelineConfig;
import kairos.pipeline.CycleContext;
import kairos.pipeline.PipelineStep;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.stereotype.Component;

/**
 * The pipeline's mempool capture: it captures the mempool reading, classifies that reading, persists it,
 * stores the context on the cycle context for composite calculation, and traces the outcome.
 *
 * <p>Any fetch failure degrades gracefully rather than throwing: the step traces a failure and returns,
 * leaving the mempool context unset so no modifier is applied.
 */
@Component
public class MempoolStep implements PipelineStep {

    /** Cycle-context key for the current mempool context (demand_surge, apathy, normal). */
    public static final String MEMPOOL_CONTEXT = "mempoolContext";

    private final MempoolClient client;
    private final MempoolClassifier classifier;
    private final MempoolRepository repository;
    private final PipelineConfig config;
    private final ActivityLogger activityLogger;

    public MempoolStep(MempoolClient client, MempoolClassifier classifier, MempoolRepository repository,
                       PipelineConfig config, ActivityLogger activityLogger) {
        this.client = client;
        this.classifier = classifier;
        this.repository = repository;
        this.config = config;
        this.activityLogger = activityLogger;
    }

    @Override
    public int order() {
        return 35;
    }

    @Override
    public String name() {
        return "mempool";
    }

    @Override
    public ActivityCategory category() {
        return ActivityCategory.MEMPOOL;
    }

    @Override
    public void run(CycleContext context) {
        MempoolConfig cfg = config.mempool();

        MempoolClient.Reading reading;
        try {
            reading = client.fetch(cfg.baseUrl());
        } catch (RuntimeException e) {
            activityLogger.logFailure(ActivityCategory.MEMPOOL, "mempool.capture.failed",
                    "Mempool source unavailable",
                    e.getClass().getSimpleName() + ": " + e.getMessage());
            return;
        }

        // History to compare context against, read before this capture lands so it reflects the
        // trailing window, not the current point.
        List<MempoolSnapshot> window = repository.recent(cfg.contextWindow());

        String congestion = classifier.congestion(reading.sizeVmb(), reading.projectedBlocks(), cfg);
        String contextLabel = classifier.context(reading.sizeVmb(), reading.feeNextBlock(), window, cfg);

        MempoolSnapshot snapshot = new MempoolSnapshot(
                Instant.now(),
                reading.sizeVmb(), reading.feeNextBlock(), reading.fee30min(), reading.fee1hour(),
                reading.feeEconomy(), reading.txCount(), reading.projectedBlocks(),
                congestion, contextLabel);
        repository.insert(snapshot);

        context.put(MEMPOOL_CONTEXT, contextLabel);
        activityLogger.logSuccess(ActivityCategory.MEMPOOL, "mempool.capture.completed",
                "Mempool " + reading.sizeVmb() + " vMB (" + congestion + ", " + contextLabel + ")",
                Map.of("sizeVmb", nz(reading.sizeVmb()), "feeNextBlock", nz(reading.feeNextBlock()),
                        "projectedBlocks", nz(reading.projectedBlocks()),
                        "congestionState", congestion, "contextLabel", contextLabel));
    }

    private static Object nz(BigDecimal v) {
        return v == null ? "n/a" : v;
    }

    private static Object nz(Integer v) {
        return v == null ? "n/a" : v;
    }
}
