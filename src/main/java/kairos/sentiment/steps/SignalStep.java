/*
 * Consumes the number CompositeStep stores under its COMPOSITE key and judges it against the same
 * composite section of PipelineConfig that CompositeStep passes to its calculator, so both steps
 * read one block of thresholds. Each run writes one signal row and one activity record.
 */
package kairos.sentiment.steps;

import java.util.Map;

import kairos.config.PipelineConfig;
import kairos.pipeline.CycleContext;
import kairos.pipeline.PipelineStep;
import kairos.sentiment.signal.SignalGenerator;
import kairos.sentiment.signal.SignalResult;
import kairos.sentiment.signal.TradeSignalRepository;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.stereotype.Component;

/**
 * Turns the composite produced this cycle (read from the context, 0.0 if absent)
 * into a signal, stores it and logs it. "Paper" only: the signal is recorded
 * with {@code acted_on} false.
 */
@Component
public class SignalStep implements PipelineStep {

    private final PipelineConfig config;
    private final SignalGenerator signalGenerator;
    private final TradeSignalRepository tradeSignalRepository;
    private final ActivityLogger activityLogger;

    public SignalStep(PipelineConfig config, SignalGenerator signalGenerator,
                      TradeSignalRepository tradeSignalRepository, ActivityLogger activityLogger) {
        this.config = config;
        this.signalGenerator = signalGenerator;
        this.tradeSignalRepository = tradeSignalRepository;
        this.activityLogger = activityLogger;
    }

    @Override
    public int order() {
        return 50;
    }

    @Override
    public String name() {
        return "signal";
    }

    @Override
    public ActivityCategory category() {
        return ActivityCategory.SIGNAL;
    }

    @Override
    public void run(CycleContext context) {
        double composite = context.get(CompositeStep.COMPOSITE, Double.class).orElse(0.0);
        // For example, with a long threshold of 0.3, a composite of 0.6 gives LONG with confidence
        // (0.6 − 0.3) / (1 − 0.3) = 0.4286, stored as 0.429. A missing composite becomes 0.0,
        // which with thresholds of 0.3 and −0.3 gives HOLD with confidence 0.
        SignalResult result = signalGenerator.generate(composite, config.composite());
        tradeSignalRepository.insert(result);
        // actedOn is a fixed false in the log detail, not a field read from the result.
        activityLogger.logSuccess(ActivityCategory.SIGNAL, "signal.generated",
                result.signal().code() + " — " + result.reason(),
                Map.of("signal", result.signal().code(), "confidence", result.confidence(),
                        "composite", result.composite(), "actedOn", false));
    }
}
