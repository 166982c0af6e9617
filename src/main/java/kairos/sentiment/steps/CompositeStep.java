/*
 * Pulls the last 24 hours of relevant scores as two lists, averages each into a pillar, adds the
 * newest technical score and any mempool text from the context, and passes all of it to
 * CompositeCalculator with the composite and mempool config sections. The result is stored, then
 * put in the context under COMPOSITE for SignalStep to read. A summary with every pillar,
 * including null ones, goes to the activity log.
 */
package kairos.sentiment.steps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kairos.config.PipelineConfig;
import kairos.pipeline.CycleContext;
import kairos.pipeline.PipelineStep;
import kairos.sentiment.composite.CompositeCalculator;
import kairos.sentiment.composite.CompositeResult;
import kairos.sentiment.composite.CompositeScoreRepository;
import kairos.sentiment.mempool.MempoolStep;
import kairos.sentiment.price.TechnicalSentimentRepository;
import kairos.sentiment.score.SentimentScoreRepository;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.stereotype.Component;

/**
 * Averages the recent relevant news and social scores into pillars, blends them
 * with the latest technical score and this cycle's mempool context into one
 * composite number, stores it in {@code composite_scores} and puts it in the
 * cycle context.
 */
@Component
public class CompositeStep implements PipelineStep {

    /**
     * Context key shared with SignalStep, which reads it back as a Double and falls back to 0.0
     * when it is missing.
     */
    public static final String COMPOSITE = "composite";

    /** Window of recent scores to include, in hours. */
    static final int WINDOW_HOURS = 24;

    private final PipelineConfig config;
    private final SentimentScoreRepository scoreRepository;
    private final TechnicalSentimentRepository technicalRepository;
    private final CompositeCalculator calculator;
    private final CompositeScoreRepository compositeRepository;
    private final ActivityLogger activityLogger;

    public CompositeStep(PipelineConfig config,
                         SentimentScoreRepository scoreRepository,
                         TechnicalSentimentRepository technicalRepository,
                         CompositeCalculator calculator,
                         CompositeScoreRepository compositeRepository,
                         ActivityLogger activityLogger) {
        this.config = config;
        this.scoreRepository = scoreRepository;
        this.technicalRepository = technicalRepository;
        this.calculator = calculator;
        this.compositeRepository = compositeRepository;
        this.activityLogger = activityLogger;
    }

    @Override
    public int order() {
        return 40;
    }

    @Override
    public String name() {
        return "composite";
    }

    @Override
    public ActivityCategory category() {
        return ActivityCategory.COMPOSITE;
    }

    @Override
    public void run(CycleContext context) {
        // The boolean flag picks the kind of score: false fills the list averaged into the news
        // pillar, and true fills the one averaged into the social pillar.
        List<Double> news = scoreRepository.recentRelevantScores(WINDOW_HOURS, false);
        List<Double> social = scoreRepository.recentRelevantScores(WINDOW_HOURS, true);

        Double newsPillar = average(news);
        Double socialPillar = average(social);
        // This call takes no window argument; it gives the latest stored technical score, or null
        // if the repository has none.
        Double technicalPillar = technicalRepository.latestScore()
                .orElse(null);

        // Number of news and social scores in the window.
        int articleCount = news.size() + social.size();

        // Mempool context left by an earlier step this cycle, or null if absent.
        String mempoolContext = context.get(MempoolStep.MEMPOOL_CONTEXT, String.class).orElse(null);

        CompositeResult result = calculator.compute(
                newsPillar, socialPillar, technicalPillar, articleCount, WINDOW_HOURS,
                config.composite(), mempoolContext, config.mempool());
        // The score is stored before it is put in the context, so if the insert throws, the
        // context never gets this cycle's composite.
        compositeRepository.insert(result);
        context.put(COMPOSITE, result.composite());

        // A HashMap is used because the pillar values can be null, and Map.of would reject a null.
        Map<String, Object> detail = new HashMap<>();
        detail.put("composite", result.composite());
        detail.put("mempoolContext", mempoolContext == null ? "n/a" : mempoolContext);
        detail.put("news", newsPillar);
        detail.put("social", socialPillar);
        detail.put("technical", technicalPillar);
        detail.put("articleCount", articleCount);
        activityLogger.logSuccess(ActivityCategory.COMPOSITE, "composite.computed",
                "Composite " + result.composite() + " (" + articleCount + " items)", detail);
    }

    /**
     * Returns null for an empty list, so a missing pillar stays distinct from an average of zero;
     * otherwise it rounds to three decimals. For example, 0.1, 0.2 and 0.25 average 0.18333, times
     * 1000 is 183.33, which rounds to 183, giving 0.183. The orElse(0.0) only unwraps the
     * OptionalDouble, since the list is never empty at that point.
     */
    private Double average(List<Double> scores) {
        if (scores.isEmpty()) {
            return null;
        }
        double avg = scores.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        return Math.round(avg * 1000.0) / 1000.0;
    }
}
