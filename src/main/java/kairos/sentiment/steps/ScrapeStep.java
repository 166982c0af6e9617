package kairos.sentiment.steps;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kairos.config.PipelineConfig;
import kairos.config.SourcesConfig;
import kairos.pipeline.CycleContext;
import kairos.pipeline.PipelineStep;
import kairos.sentiment.score.ScorableItem;
import kairos.sentiment.scrape.Article;
import kairos.sentiment.scrape.ArticleRepository;
import kairos.sentiment.scrape.HtmlScraper;
import kairos.sentiment.scrape.RssScraper;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.stereotype.Component;

/**
 * Dispatches every configured RSS and HTML source to its scraper on its own
 * virtual thread, saves each new article via {@link ArticleRepository}, and
 * publishes the freshly-saved ones as {@link ScorableItem}s for the next step
 * to score.
 *
 * <p>A failing source is caught inside its own future (logged as its own
 * activity-log record) and never blocks the others.
 */
@Component
public class ScrapeStep implements PipelineStep {

    public static final String SCORABLE_ITEMS = "scorableItems";

    /** Articles published longer ago than this are skipped as stale. */
    private static final Duration MAX_ARTICLE_AGE = Duration.ofHours(24);

    private final PipelineConfig config;
    private final RssScraper rssScraper;
    private final HtmlScraper htmlScraper;
    private final ArticleRepository articleRepository;
    private final ActivityLogger activityLogger;

    public ScrapeStep(PipelineConfig config, RssScraper rssScraper, HtmlScraper htmlScraper,
                      ArticleRepository articleRepository, ActivityLogger activityLogger) {
        this.config = config;
        this.rssScraper = rssScraper;
        this.htmlScraper = htmlScraper;
        this.articleRepository = articleRepository;
        this.activityLogger = activityLogger;
    }

    @Override
    public int order() {
        return 20;
    }

    @Override
    public String name() {
        return "scrape";
    }

    @Override
    public ActivityCategory category() {
        return ActivityCategory.SCRAPING;
    }

    @Override
    public void run(CycleContext context) {
        List<Article> gathered = gatherAll(config.sources());

        Instant cutoff = Instant.now().minus(MAX_ARTICLE_AGE);
        int created = 0;
        int skipped = 0;
        int stale = 0;
        List<ScorableItem> scorable = new ArrayList<>();
        for (Article article : gathered) {
            if (article.publishedAt() != null && article.publishedAt().isBefore(cutoff)) {
                stale++;
                continue;
            }
            OptionalLong id = articleRepository.insertIfNew(article);
            if (id.isPresent()) {
                created++;
                scorable.add(new ScorableItem(id.getAsLong(), article.title(), article.body(), article.source()));
            } else {
                skipped++;
            }
        }
        context.put(SCORABLE_ITEMS, scorable);
        activityLogger.logSuccess(ActivityCategory.SCRAPING, "scrape.run.completed",
                "Scraped " + gathered.size() + " items (" + created + " new, " + skipped + " duplicates, "
                        + stale + " stale)",
                Map.of("gathered", gathered.size(), "new", created, "skipped", skipped, "stale", stale));
    }

    /**
     * Runs one virtual thread per configured source. Source-level errors are
     * caught inside their own future and logged as a failure activity record,
     * so they return an empty list instead of failing the whole scrape.
     */
    private List<Article> gatherAll(SourcesConfig sources) {
        List<Article> all = new ArrayList<>();
        try (ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor()) {
            List<Future<List<Article>>> futures = new ArrayList<>();
            for (SourcesConfig.RssSource src : nullToEmpty(sources.rss())) {
                futures.add(executor.submit(safe(() -> rssScraper.scrape(src), "rss:" + src.name())));
            }
            for (SourcesConfig.HtmlSource src : nullToEmpty(sources.html())) {
                futures.add(executor.submit(safe(() -> htmlScraper.scrape(src), "html:" + src.name())));
            }
            for (Future<List<Article>> f : futures) {
                try {
                    all.addAll(f.get());
                } catch (Exception e) {
                    // safe() already records source failures; nothing else to do here.
                }
            }
        }
        return all;
    }

    private Callable<List<Article>> safe(Callable<List<Article>> task, String source) {
        return () -> {
            try {
                return task.call();
            } catch (Exception e) {
                activityLogger.logFailure(ActivityCategory.SCRAPING, "scrape.source.failed",
                        "Source failed: " + source,
                        e.getClass().getSimpleName() + ": " + e.getMessage());
                return List.of();
            }
        };
    }

    private static <T> List<T> nullToEmpty(List<T> list) {
        return list == null ? List.of() : list;
    }
}
