/*
 * Base for tests that need the whole Spring context: when the class loads, it copies the sample
 * data to a temporary directory, rewrites the price file relative to the current time, and starts
 * one stub HTTP server over that copy. The server's URL reaches the context through a dynamic
 * property. Before each test every table is emptied. Subclasses then call a job or step directly
 * and read the results back with count and activity. withoutLnMarkets hides the price file for the
 * length of one action, so that calls to LN Markets fail.
 */
package kairos;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import stubs.StubServer;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The program as Spring joins it, on the local PostgreSQL database kairos_test, with every outside
 * service served in-process by stubs/StubServer from a copy of stubs/sample. Schedules are off;
 * each test drives its job itself. The live index is {@link #INDEX}, its funding rate {@link #FUNDING}.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:postgresql://localhost:5432/kairos_test",
        "kairos.schedule.pipeline-cron=-", "kairos.schedule.daily-price-cron=-",
        "kairos.schedule.funding-cron=-", "kairos.schedule.adx-intraday-cron=-",
        "kairos.schedule.technical-cron=-", "kairos.schedule.price-poll-ms=86400000",
        "kairos.price.backfill-on-startup=false", "kairos.technical.backfill-on-startup=false"})
@ActiveProfiles("stub")
public abstract class StubTestSupport {

    // Kept as strings so that tests can compare them exactly with BigDecimal values; copySample
    // writes both into the price file.
    protected static final String INDEX = "64000.50";
    protected static final String FUNDING = "0.00020";
    // Static fields are set in the order they appear: DATA must be assigned before start() passes
    // it to StubServer, or the server would get null.
    protected static final Path DATA = copySample();
    // Set once when the class loads, so every subclass in the same JVM shares this one server and
    // its data directory.
    private static final String STUB_URL = start();

    @Autowired
    protected JdbcTemplate jdbc;

    // The value is the same static URL for every subclass, so each context built for these tests
    // points at the same stub.
    @DynamicPropertySource
    static void stubUrl(DynamicPropertyRegistry registry) {
        registry.add("kairos.stub-url", () -> STUB_URL);
    }

    // TRUNCATE makes every count start from zero; RESTART IDENTITY resets the sequences, so ids
    // start again within each test, and ORDER BY id follows the order of insertion.
    @BeforeEach
    void emptyTables() {
        jdbc.execute("TRUNCATE articles, sentiment_scores, composite_scores, trade_signals, btc_funding_rates,"
                + " btc_mempool_snapshots, btc_price_snapshots, btc_daily_prices, btc_intraday_adx,"
                + " btc_technical_sentiment, activity_log RESTART IDENTITY");
    }

    // The table name is pasted into the SQL rather than bound as a parameter, so callers pass only
    // literal table names.
    protected long count(String table) {
        return jdbc.queryForObject("SELECT count(*) FROM " + table, Long.class);
    }

    // Both event and outcome must match exactly; for example, activity("price.failed", "failure")
    // does not count "price.poll.failed" rows.
    protected long activity(String event, String outcome) {
        return jdbc.queryForObject("SELECT count(*) FROM activity_log WHERE event = ? AND outcome = ?",
                Long.class, event, outcome);
    }

    /** Runs {@code action} while LN Markets answers with errors (its price file is gone). */
    protected static void withoutLnMarkets(Runnable action) throws IOException {
        // DATA is shared by every test, so the finally block restores the file even when the
        // action throws; otherwise every later test would also see LN Markets failing.
        Path prices = DATA.resolve("prices.csv");
        Path away = DATA.resolve("prices.away");
        Files.move(prices, away);
        try {
            action.run();
        } finally {
            Files.move(away, prices);
        }
    }

    /** The sample data, with a price file whose newest line before now is INDEX and FUNDING. */
    private static Path copySample() {
        // Files.walk lists a directory before its contents, so each directory is created before
        // any file is copied into it; the relative path "stubs/sample" means the tests run from
        // the project root.
        try {
            Path dir = Files.createTempDirectory("kairos-stub");
            Path sample = Path.of("stubs/sample");
            try (Stream<Path> files = Files.walk(sample)) {
                for (Path f : files.toList()) {
                    Path to = dir.resolve(sample.relativize(f).toString());
                    if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
                }
            }
            // Timestamps are one day ago, one hour ago and one hour ahead, so the newest line
            // before now is the middle one, carrying INDEX and FUNDING. Files.writeString
            // truncates any prices.csv that was copied from the sample.
            Instant now = Instant.now();
            Files.writeString(dir.resolve("prices.csv"), String.join("\n",
                    now.minus(Duration.ofDays(1)) + ",61000,0.00001",
                    now.minus(Duration.ofHours(1)) + "," + INDEX + "," + FUNDING,
                    now.plus(Duration.ofHours(1)) + ",99999,0.00001"));
            return dir;
        } catch (IOException e) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped.
            throw new UncheckedIOException(e);
        }
    }

    private static String start() {
        try {
            // Port 0 lets the operating system choose a free port; the real port is read back from
            // the server's address.
            HttpServer server = StubServer.start(0, DATA);
            String url = "http://localhost:" + server.getAddress().getPort();
            // These are set as system properties during class loading, before the Spring context
            // is built, and point the anthropic.* settings at the same stub with a dummy key.
            System.setProperty("anthropic.baseUrl", url);
            System.setProperty("anthropic.apiKey", "test-key");
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
