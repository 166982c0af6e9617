/*
 * Computes an intraday ADX reading from hourly price bars on a UTC cron schedule and stores the
 * latest value. Each run reads the ADX settings, loads hourly OHLC bars over the configured
 * lookback, and passes both to the calculator. A result is upserted under the current hour and
 * logged. An empty result is logged as a skip with the bar count.
 */
package kairos.sentiment.schedule;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kairos.config.AdxConfig;
import kairos.config.PipelineConfig;
import kairos.sentiment.price.AdxCalculator;
import kairos.sentiment.price.AdxResult;
import kairos.sentiment.price.IntradayAdxRepository;
import kairos.sentiment.price.OhlcBar;
import kairos.sentiment.price.PriceRepository;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class IntradayAdxJob {

    private final PriceRepository priceRepository;
    private final AdxCalculator adxCalculator;
    private final IntradayAdxRepository intradayAdxRepository;
    private final PipelineConfig config;
    private final ActivityLogger activityLogger;

    public IntradayAdxJob(
            PriceRepository priceRepository,
            AdxCalculator adxCalculator,
            IntradayAdxRepository intradayAdxRepository,
            PipelineConfig config,
            ActivityLogger activityLogger
    ) {
        this.priceRepository = priceRepository;
        this.adxCalculator = adxCalculator;
        this.intradayAdxRepository = intradayAdxRepository;
        this.config = config;
        this.activityLogger = activityLogger;
    }

    @Scheduled(cron = "${kairos.schedule.adx-intraday-cron}", zone = "UTC")
    public void computeIntradayAdx() {
        // Settings are read on every run, not cached in a field.
        AdxConfig cfg = config.adx().orDefaults();
        List<OhlcBar> bars = priceRepository.hourlyOhlcBars(cfg.intradayLookbackHours());
        Optional<AdxResult> computed = adxCalculator.compute(bars, cfg);
        if (computed.isPresent()) {
            // A run at 14:37:12 UTC gets 14:00:00, so runs within the same hour share one bar
            // time.
            Instant barTime = Instant.now().truncatedTo(ChronoUnit.HOURS);
            AdxResult result = computed.get();
            // The stored bar count is the size of the full list handed to the calculator.
            intradayAdxRepository.upsertLatest(barTime, result.adx(), result.plusDi(),
                    result.minusDi(), result.regime(), result.bias(), bars.size());
            activityLogger.logSuccess(ActivityCategory.TECHNICAL, "adx.intraday.computed",
                    "ADX " + result.adx() + " regime=" + result.regime() + " bars=" + bars.size(),
                    Map.of("barCount", bars.size(), "adx", result.adx(), "regime", result.regime()));
        } else {
            // An empty result is logged as a success with a skip event, not as a failure.
            activityLogger.logSuccess(ActivityCategory.TECHNICAL, "adx.intraday.skipped",
                    "insufficient bars", Map.of("barCount", bars.size()));
        }
    }
}
