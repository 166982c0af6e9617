/*
 * Builds daily technical sentiment rows by handing ascending dated closes and OHLC bars, plus the
 * RSI, MACD and ADX settings from the pipeline config, to the calculator and upserting the result.
 * The cron method computes one row for today's UTC date over the whole history, while
 * backfillHistory walks the closes in order and computes a row for each missing date over the
 * history up to that date. Startup backfill runs only when kairos.technical.backfill-on-startup is
 * true, and both paths report through the activity logger under TECHNICAL.
 */
package kairos.sentiment.schedule;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kairos.config.PipelineConfig;
import kairos.sentiment.price.DatedClose;
import kairos.sentiment.price.DatedOhlc;
import kairos.sentiment.price.PriceRepository;
import kairos.sentiment.price.TechnicalSentiment;
import kairos.sentiment.price.TechnicalSentimentCalculator;
import kairos.sentiment.price.TechnicalSentimentRepository;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Computes the daily Technical Sentiment from the dated daily closes and
 * daily OHLC bars, using the RSI, MACD and ADX settings of the pipeline config.
 *
 * <p>Optionally backfills, on startup, every price day that has no technical
 * row yet.
 */
@Component
public class TechnicalIndicatorJob {

    private final PriceRepository priceRepository;
    private final TechnicalSentimentCalculator calculator;
    private final TechnicalSentimentRepository technicalRepository;
    private final PipelineConfig config;
    private final ActivityLogger activityLogger;
    /**
     * Read from kairos.technical.backfill-on-startup, false when unset.
     */
    private final boolean backfillOnStartup;

    public TechnicalIndicatorJob(PriceRepository priceRepository,
                                 TechnicalSentimentCalculator calculator,
                                 TechnicalSentimentRepository technicalRepository,
                                 PipelineConfig config,
                                 ActivityLogger activityLogger,
                                 @Value("${kairos.technical.backfill-on-startup:false}") boolean backfillOnStartup) {
        this.priceRepository = priceRepository;
        this.calculator = calculator;
        this.technicalRepository = technicalRepository;
        this.config = config;
        this.activityLogger = activityLogger;
        this.backfillOnStartup = backfillOnStartup;
    }

    /**
     * Fires on ApplicationReadyEvent; with the flag false nothing is computed.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void backfillOnStartup() {
        if (backfillOnStartup) {
            backfillHistory();
        }
    }

    /**
     * Computes a technical row for every price day that doesn't have one yet.
     * Each date is computed over the closes and OHLC bars known up to and
     * including it. Safe to call any time; dates that already have a row are skipped.
     */
    public void backfillHistory() {
        try {
            // With no closes there is nothing to compute, and unlike the scheduled path no warning
            // is logged.
            List<DatedClose> series = priceRepository.datedClosesAscending();
            if (series.isEmpty()) {
                return;
            }
            List<DatedOhlc> ohlcFull = priceRepository.datedOhlcAscending();
            // Dates already present are skipped below, which is why repeated calls add only the
            // missing days.
            Set<LocalDate> have = technicalRepository.existingDates();
            int filled = 0;
            // Cursor into ohlcFull; because both lists are ascending it only moves forward, so the
            // whole walk is linear rather than rescanning the bars for each date.
            int ohlcIdx = 0;
            for (int i = 0; i < series.size(); i++) {
                LocalDate d = series.get(i).date();
                // Advance the OHLC cursor past every bar dated on or before d.
                while (ohlcIdx < ohlcFull.size() && !ohlcFull.get(ohlcIdx).date().isAfter(d)) {
                    ohlcIdx++;
                }
                if (!have.contains(d)) {
                    // Prefix views keep each date's computation free of later data: with closes
                    // and bars on days 1, 2 and 3, at i = 1 the closes are days 1 and 2 and the
                    // cursor has stopped at index 2, so only the bars for days 1 and 2 are passed.
                    TechnicalSentiment t = calculator.compute(d, series.subList(0, i + 1), config.rsi(),
                            config.macd(), ohlcFull.subList(0, ohlcIdx), config.adx());
                    technicalRepository.upsert(t);
                    filled++;
                }
            }
            // A backfill that filled nothing writes no log entry.
            if (filled > 0) {
                activityLogger.logSuccess(ActivityCategory.TECHNICAL, "technical.backfill.completed",
                        "Backfilled " + filled + " days of technical indicators",
                        Map.of("filled", filled, "priceDays", series.size()));
            }
        } catch (RuntimeException e) {
            // Any runtime failure ends the walk at that date and is logged with the exception's
            // class and message.
            activityLogger.logFailure(ActivityCategory.TECHNICAL, "technical.backfill.failed",
                    "Technical backfill failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    @Scheduled(cron = "${kairos.schedule.technical-cron}", zone = "UTC")
    public void computeTechnicalSentiment() {
        List<DatedClose> series = priceRepository.datedClosesAscending();
        if (series.isEmpty()) {
            activityLogger.logWarning(ActivityCategory.TECHNICAL, "technical.skipped",
                    "No price history yet", null);
            return;
        }
        List<DatedOhlc> ohlcSeries = priceRepository.datedOhlcAscending();

        // Dated today in UTC even if the latest close is older, and computed over the full close
        // series and all bars.
        TechnicalSentiment technical = calculator.compute(
                LocalDate.now(ZoneOffset.UTC), series, config.rsi(), config.macd(), ohlcSeries, config.adx());
        technicalRepository.upsert(technical);
        activityLogger.logSuccess(ActivityCategory.TECHNICAL, "technical.computed",
                "Technical score " + technical.technicalScore() + ", RSI " + technical.rsi(),
                Map.of("technicalScore", technical.technicalScore(),
                       "rsi", technical.rsi() == null ? "n/a" : technical.rsi(),
                       "days", series.size()));
    }

}
