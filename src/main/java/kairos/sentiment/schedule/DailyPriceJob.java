package kairos.sentiment.schedule;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kairos.client.lnmarkets.LnMarketsClient;
import kairos.sentiment.price.DailyOhlc;
import kairos.sentiment.price.PriceRepository;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Maintains the daily price history.
 *
 * <p>Two responsibilities:
 * <ol>
 *   <li><b>Backfill on startup</b> — if enabled and no daily rows exist yet,
 *       fetch {@value BACKFILL_DAYS} days of index history from the oracle
 *       and fill the series.</li>
 *   <li><b>Daily close snapshot</b> — once a day, record the current live index
 *       as today's close.</li>
 * </ol>
 *
 * <p>The backfill requests the last hour of each day separately and keeps the
 * last observation per day.
 */
@Component
public class DailyPriceJob {

    private static final int BACKFILL_DAYS = 365;

    /** Pause between backfill requests. */
    private static final long BACKFILL_THROTTLE_MS = 2000;

    private final LnMarketsClient lnMarkets;
    private final PriceRepository priceRepository;
    private final ActivityLogger activityLogger;
    private final boolean backfillOnStartup;

    public DailyPriceJob(LnMarketsClient lnMarkets,
                         PriceRepository priceRepository,
                         ActivityLogger activityLogger,
                         @Value("${kairos.price.backfill-on-startup:false}") boolean backfillOnStartup) {
        this.lnMarkets = lnMarkets;
        this.priceRepository = priceRepository;
        this.activityLogger = activityLogger;
        this.backfillOnStartup = backfillOnStartup;
    }

    /** One-time history backfill, kicked off once the application has fully started. */
    @EventListener(ApplicationReadyEvent.class)
    public void backfillIfEmpty() {
        if (!backfillOnStartup) {
            return;
        }
        try {
            if (priceRepository.dailyCount() > 0) {
                return;
            }
            List<DailyOhlc> history = backfillFromOracle();
            priceRepository.upsertDaily(history);
            activityLogger.logSuccess(ActivityCategory.PRICE, "price.backfill.completed",
                    "Backfilled " + history.size() + " daily prices",
                    Map.of("days", history.size()));
        } catch (RuntimeException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            activityLogger.logFailure(ActivityCategory.PRICE, "price.backfill.failed",
                    "Price history backfill failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Fetches oracle index history for the last hour (23:00–23:59:59 UTC) of each
     * day up to yesterday and keeps the last observation of each day.
     */
    private List<DailyOhlc> backfillFromOracle() throws InterruptedException {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<LnMarketsClient.IndexPoint> points = new ArrayList<>();
        for (int i = 1; i <= BACKFILL_DAYS; i++) {
            LocalDate date = today.minusDays(i);
            Instant from = date.atTime(23, 0, 0).toInstant(ZoneOffset.UTC);
            Instant to = date.atTime(23, 59, 59).toInstant(ZoneOffset.UTC);
            points.addAll(lnMarkets.indexHistory(from, to));
            Thread.sleep(BACKFILL_THROTTLE_MS);
        }
        return lastClosePerDay(points);
    }

    /** Collapses intraday points to one {@link DailyOhlc} per day (the last observation). */
    static List<DailyOhlc> lastClosePerDay(List<LnMarketsClient.IndexPoint> points) {
        Map<LocalDate, BigDecimal> byDay = new LinkedHashMap<>();
        for (LnMarketsClient.IndexPoint p : points) {
            if (p.time() == null || p.index() == null) {
                continue;
            }
            byDay.put(p.time().atZone(ZoneOffset.UTC).toLocalDate(), p.index());
        }
        List<DailyOhlc> out = new ArrayList<>();
        byDay.forEach((date, close) -> out.add(new DailyOhlc(date, null, null, null, close)));
        return out;
    }

    /** Records today's close from the current live index. */
    @Scheduled(cron = "${kairos.schedule.daily-price-cron}", zone = "UTC")
    public void recordDailyClose() {
        try {
            LocalDate today = LocalDate.now(ZoneOffset.UTC);
            priceRepository.upsertDaily(new DailyOhlc(today, null, null, null, lnMarkets.price()));
            activityLogger.logSuccess(ActivityCategory.PRICE, "price.daily.recorded",
                    "Recorded daily close for " + today, Map.of("date", today.toString()));
        } catch (RuntimeException e) {
            activityLogger.logFailure(ActivityCategory.PRICE, "price.daily.failed",
                    "Daily close recording failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
