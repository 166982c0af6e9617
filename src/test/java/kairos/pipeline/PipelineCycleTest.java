/*
 * Runs a whole pipeline cycle through PipelineRunner against the stub, then tests the scrape and
 * score steps on their own. The stub's sample data yields five fresh articles. Hiding the price
 * file makes one step throw, which exercises the runner's catch. The score step is built by hand,
 * with batches of one and a scoring lambda whose first call fails.
 */
package kairos.pipeline;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kairos.StubTestSupport;
import kairos.config.PipelineConfig;
import kairos.config.ScoringConfig;
import kairos.sentiment.score.Direction;
import kairos.sentiment.score.Relevance;
import kairos.sentiment.score.ScorableItem;
import kairos.sentiment.score.ScoredItem;
import kairos.sentiment.score.SentimentScoreRepository;
import kairos.sentiment.scrape.Article;
import kairos.sentiment.scrape.ArticleRepository;
import kairos.sentiment.steps.ScoreStep;
import kairos.sentiment.steps.ScrapeStep;
import kairos.trace.ActivityLogger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/** The pipeline cycle through the runner, and the scrape and score steps it rests on. */
class PipelineCycleTest extends StubTestSupport {

    @Autowired
    PipelineRunner runner;
    @Autowired
    ScrapeStep scrapeStep;
    @Autowired
    ArticleRepository articleRepository;
    @Autowired
    SentimentScoreRepository scoreRepository;
    @Autowired
    ActivityLogger activityLogger;

    @Test
    void oneCycleFillsEveryPipelineTable() {
        // One full cycle should leave one price snapshot, five articles with one score each, one
        // mempool snapshot, one composite and one signal.
        runner.runCycle();

        assertThat(activity("price.snapshot.recorded", "success")).isEqualTo(1);
        assertThat(count("articles")).isEqualTo(5);
        assertThat(count("sentiment_scores")).isEqualTo(5);
        assertThat(count("btc_mempool_snapshots")).isEqualTo(1);
        assertThat(count("composite_scores")).isEqualTo(1);
        assertThat(count("trade_signals")).isEqualTo(1);
        // The runner catches step exceptions and carries on, so a failing step would show up only
        // here, as a row whose outcome is not success.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM activity_log WHERE outcome <> 'success'", Long.class))
                .isZero();
        // The bearish hack story is scored from its own words; the signal follows the stored composite.
        assertThat(jdbc.queryForObject("SELECT s.sentiment FROM sentiment_scores s JOIN articles a"
                + " ON a.id = s.article_id WHERE a.title LIKE 'Exchange hack%'", String.class)).isEqualTo("bearish");
        // The scalar subquery expects exactly one composite row; the comparison is true only when
        // the signal stored that same composite value.
        assertThat(jdbc.queryForObject("SELECT composite_score = (SELECT composite FROM composite_scores)"
                + " FROM trade_signals", Boolean.class)).isTrue();
    }

    @Test
    void aFailingStepDoesNotStopTheCycle() throws IOException {
        // The runner logs a failure as the step name plus ".failed", so the price step's failure
        // appears as "price.failed". The composite and signal rows prove that the later steps
        // still ran.
        withoutLnMarkets(runner::runCycle);

        assertThat(activity("price.failed", "failure")).isEqualTo(1);
        assertThat(count("btc_price_snapshots")).isZero();
        assertThat(count("composite_scores")).isEqualTo(1);
        assertThat(count("trade_signals")).isEqualTo(1);
    }

    @Test
    void scrapeSkipsStaleAndDuplicateArticles() {
        // Each run gets a fresh context, as separate cycles would, but both read the same stub
        // data and the same database.
        CycleContext first = new CycleContext();
        scrapeStep.run(first);
        CycleContext second = new CycleContext();
        scrapeStep.run(second);

        // The second run still puts an empty list under the key rather than leaving it absent; an
        // absent value would make get() fail here.
        assertThat(first.get(ScrapeStep.SCORABLE_ITEMS, List.class)).get().asList().hasSize(5);
        assertThat(second.get(ScrapeStep.SCORABLE_ITEMS, List.class)).get().asList().isEmpty();
        assertThat(count("articles")).isEqualTo(5);
        // "1/5" on the second run means the same one stale article plus the five articles stored
        // by the first run, now counted as skipped duplicates.
        assertThat(jdbc.queryForList("SELECT detail->>'stale' || '/' || (detail->>'skipped') FROM activity_log"
                + " WHERE event = 'scrape.run.completed' ORDER BY id", String.class)).containsExactly("1/0", "1/5");
    }

    @Test
    void aFailingScoreBatchIsLoggedAndTheNextBatchStillRuns() {
        // getAsLong fails if insertIfNew returned empty, so both rows are new and their ids are
        // used as the articles to score.
        long a = articleRepository.insertIfNew(new Article("http://a", "A", "a", "wire", null)).getAsLong();
        long b = articleRepository.insertIfNew(new Article("http://b", "B", "b", "wire", null)).getAsLong();
        AtomicInteger calls = new AtomicInteger();
        // Only the scoring settings are given; a batch size of 1 puts each of the two items into
        // its own batch, which means two scorer calls.
        PipelineConfig oneByOne = new PipelineConfig(null, null, null, null, null,
                new ScoringConfig("m", 1, 100), null);
        // The scorer throws on its first call only; the second call returns one bullish,
        // high-relevance score for the single item in its batch.
        ScoreStep step = new ScoreStep(oneByOne, batch -> {
            if (calls.incrementAndGet() == 1) throw new IllegalStateException("model unavailable");
            return List.of(new ScoredItem(batch.get(0).articleId(), Direction.BULLISH, 0.5, "r", Relevance.HIGH));
        }, scoreRepository, activityLogger);
        CycleContext context = new CycleContext();
        context.put(ScrapeStep.SCORABLE_ITEMS,
                List.of(new ScorableItem(a, "A", "a", "wire"), new ScorableItem(b, "B", "b", "wire")));

        step.run(context);

        // Batches follow list order, so article a's batch fails and b's batch succeeds;
        // queryForObject also proves that exactly one score row exists.
        assertThat(activity("scoring.batch.failed", "failure")).isEqualTo(1);
        assertThat(activity("scoring.batch.completed", "success")).isEqualTo(1);
        assertThat(jdbc.queryForObject("SELECT article_id FROM sentiment_scores", Long.class)).isEqualTo(b);
    }
}
