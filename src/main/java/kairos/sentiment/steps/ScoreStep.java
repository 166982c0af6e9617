/*
 * A pipeline step reads the ScorableItem list that ScrapeStep leaves in the cycle context and cuts
 * it into consecutive slices of the configured batch size. Each slice goes to the sentiment
 * client, and every returned ScoredItem is saved through the score repository. Each batch writes
 * its own success or failure activity record.
 */
package kairos.sentiment.steps;

import java.util.List;
import java.util.Map;

import kairos.config.PipelineConfig;
import kairos.pipeline.CycleContext;
import kairos.pipeline.PipelineStep;
import kairos.sentiment.score.ScorableItem;
import kairos.sentiment.score.ScoredItem;
import kairos.sentiment.score.SentimentClient;
import kairos.sentiment.score.SentimentScoreRepository;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.stereotype.Component;

/**
 * Scores the items scraped this cycle (handed off via context) in batches with
 * {@link SentimentClient} and stores the results. A failing batch is caught and
 * logged as its own failure record, and the remaining batches still run.
 */
@Component
public class ScoreStep implements PipelineStep {

    private final PipelineConfig config;
    private final SentimentClient sentimentClient;
    private final SentimentScoreRepository scoreRepository;
    private final ActivityLogger activityLogger;

    public ScoreStep(PipelineConfig config, SentimentClient sentimentClient,
                     SentimentScoreRepository scoreRepository, ActivityLogger activityLogger) {
        this.config = config;
        this.sentimentClient = sentimentClient;
        this.scoreRepository = scoreRepository;
        this.activityLogger = activityLogger;
    }

    @Override
    public int order() {
        return 30;
    }

    @Override
    public String name() {
        return "score";
    }

    @Override
    public ActivityCategory category() {
        return ActivityCategory.SCORING;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run(CycleContext context) {
        // A missing context entry becomes an empty list. The cast is unchecked, so a list holding
        // other element types would fail only when its elements are used.
        List<ScorableItem> items = context.get(ScrapeStep.SCORABLE_ITEMS, List.class)
                .<List<ScorableItem>>map(list -> (List<ScorableItem>) list)
                .orElse(List.of());
        // With no items, no batch runs and no activity record is written.
        if (items.isEmpty()) {
            return;
        }

        // A configured size below 1 is raised to 1 so the loop always advances; for example, 0
        // becomes 1.
        int batchSize = Math.max(1, config.scoring().batchSize());
        for (int start = 0; start < items.size(); start += batchSize) {
            // Example: 25 items with size 10 give slices 0–10, 10–20 and 20–25. subList is a view
            // backed by items, not a copy.
            List<ScorableItem> batch = items.subList(start, Math.min(start + batchSize, items.size()));
            scoreBatch(batch);
        }
    }

    private void scoreBatch(List<ScorableItem> batch) {
        try {
            List<ScoredItem> scored = sentimentClient.score(batch);
            // Inserts run one at a time, so if one throws, rows already inserted from this batch
            // stay stored and control moves to the failure branch.
            scored.forEach(scoreRepository::insert);
            activityLogger.logSuccess(ActivityCategory.SCORING, "scoring.batch.completed",
                    "Scored " + scored.size() + " articles", Map.of("count", scored.size()));
        } catch (RuntimeException e) {
            activityLogger.logFailure(ActivityCategory.SCORING, "scoring.batch.failed",
                    "Scoring batch failed (" + batch.size() + " items left unscored)",
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
