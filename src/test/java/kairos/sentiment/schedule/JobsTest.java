/*
 * Calls each scheduled job once through the context's own beans and checks the rows it stores and
 * the activity it logs. Also tests lastClosePerDay on its own, the intraday ADX job built with a
 * partial config, how technical backfill treats days already stored, and the failure rows written
 * while LN Markets returns errors.
 */
package kairos.sentiment.schedule;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;

import kairos.StubTestSupport;
import kairos.client.lnmarkets.LnMarketsClient.IndexPoint;
import kairos.config.AdxConfig;
import kairos.config.PipelineConfig;
import kairos.sentiment.price.AdxCalculator;
import kairos.sentiment.price.DailyOhlc;
import kairos.sentiment.price.IntradayAdxRepository;
import kairos.sentiment.price.PriceRepository;
import kairos.trace.ActivityLogger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

/** The scheduled jobs, each driven once through the program's own beans. */
class JobsTest extends StubTestSupport {

    @Autowired
    PricePollJob pricePollJob;
    @Autowired
    DailyPriceJob dailyPriceJob;
    @Autowired
    FundingRateJob fundingRateJob;
    @Autowired
    IntradayAdxJob intradayAdxJob;
    @Autowired
    TechnicalIndicatorJob technicalIndicatorJob;
    @Autowired
    PriceRepository priceRepository;
    @Autowired
    AdxCalculator adxCalculator;
    @Autowired
    IntradayAdxRepository intradayAdxRepository;
    @Autowired
    ActivityLogger activityLogger;

    @Test
    void pricePollStoresTheLiveIndex() {
        // Every stored snapshot must equal INDEX; compareTo ignores a difference in scale between
        // the column and the string.
        pricePollJob.pollPrice();

        assertThat(jdbc.queryForList("SELECT price_usd FROM btc_price_snapshots", BigDecimal.class))
                .isNotEmpty().allMatch(p -> p.compareTo(new BigDecimal(INDEX)) == 0);
    }

    @Test
    void dailyCloseIsTodaysLiveIndex() {
        dailyPriceJob.recordDailyClose();

        // The row is looked up by today's UTC date, which is the day the job is expected to write.
        assertThat(jdbc.queryForObject("SELECT close_usd FROM btc_daily_prices WHERE date = ?",
                BigDecimal.class, LocalDate.now(ZoneOffset.UTC))).isEqualByComparingTo(INDEX);
    }

    @Test
    void lastClosePerDayKeepsTheLastPointOfEachDay() {
        // The two points of the first day keep only the later one (2); the point with no time is
        // dropped; the next day's single point gives 3. Open, high and low stay null.
        List<DailyOhlc> days = DailyPriceJob.lastClosePerDay(List.of(
                new IndexPoint(Instant.parse("2026-03-01T23:10:00Z"), new BigDecimal("1")),
                new IndexPoint(Instant.parse("2026-03-01T23:50:00Z"), new BigDecimal("2")),
                new IndexPoint(null, new BigDecimal("9")),
                new IndexPoint(Instant.parse("2026-03-02T23:00:00Z"), new BigDecimal("3"))));

        assertThat(days).containsExactly(
                new DailyOhlc(LocalDate.parse("2026-03-01"), null, null, null, new BigDecimal("2")),
                new DailyOhlc(LocalDate.parse("2026-03-02"), null, null, null, new BigDecimal("3")));
    }

    @Test
    void fundingRateIsStoredWithItsModifier() {
        fundingRateJob.recordFundingRate();

        // containsEntry uses BigDecimal.equals, so the stored rate must also have FUNDING's five
        // decimal places.
        assertThat(jdbc.queryForMap("SELECT rate, signal FROM btc_funding_rates"))
                .containsEntry("rate", new BigDecimal(FUNDING)).containsEntry("signal", "bearish_modifier");
    }

    @Test
    void intradayAdxFromStoredSnapshots() {
        // Forty hourly snapshots, from 40 hours ago to 1 hour ago, rise by 100 each hour from
        // 60000 to 63900, giving a steady uptrend.
        for (int h = 40; h >= 1; h--) {
            jdbc.update("INSERT INTO btc_price_snapshots (recorded_at, price_usd) VALUES (now() - make_interval(hours => ?), ?)",
                    h, 60000 + 100 * (40 - h));
        }

        intradayAdxJob.computeIntradayAdx();

        assertThat(jdbc.queryForMap("SELECT regime, bias, bar_count FROM btc_intraday_adx"))
                .containsEntry("regime", "trending").containsEntry("bias", "bullish")
                .hasEntrySatisfying("bar_count", n -> assertThat((Integer) n).isGreaterThanOrEqualTo(40));
    }

    @Test
    void intradayAdxTakesTheDefaultLookBackWhenOnlyThePeriodIsSet() {
        // Only the period is set; the job must take the other values from the defaults. With the
        // tables empty it should log a skip as a success, not a failure.
        PipelineConfig periodOnly = new PipelineConfig(null, null, new AdxConfig(14, null, null, null),
                null, null, null, null);

        new IntradayAdxJob(priceRepository, adxCalculator, intradayAdxRepository, periodOnly, activityLogger)
                .computeIntradayAdx();

        assertThat(activity("adx.intraday.skipped", "success")).isEqualTo(1);
    }

    @Test
    void technicalSentimentForTodayAndBackfillOfMissingDays() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Sixty daily closes end today; they climb 50 per day towards today with a ±300 sine
        // wobble, so the series has both gains and losses.
        for (int i = 59; i >= 0; i--) {
            priceRepository.upsertDaily(new DailyOhlc(today.minusDays(i), null, null, null,
                    BigDecimal.valueOf(50000 + 300 * Math.sin(i) + 50 * (60 - i))));
        }
        technicalIndicatorJob.computeTechnicalSentiment();
        assertThat(jdbc.queryForObject("SELECT rsi_14d FROM btc_technical_sentiment WHERE date = ?",
                BigDecimal.class, today)).isNotNull();

        // The marker value shows that backfill fills the missing days up to 60 rows but leaves
        // today's existing row as it is.
        jdbc.update("UPDATE btc_technical_sentiment SET technical_score = 0.1234");
        technicalIndicatorJob.backfillHistory();

        assertThat(count("btc_technical_sentiment")).isEqualTo(60);
        assertThat(jdbc.queryForObject("SELECT technical_score FROM btc_technical_sentiment WHERE date = ?",
                BigDecimal.class, today)).isEqualByComparingTo("0.1234");
        assertThat(activity("technical.backfill.completed", "success")).isEqualTo(1);
    }

    @Test
    void failingOutsideCallsLandAsFailureRows() throws IOException {
        // With the price file gone, all three jobs fail on LN Markets; the events are checked in
        // call order, and each error text must contain 500.
        withoutLnMarkets(() -> {
            pricePollJob.pollPrice();
            fundingRateJob.recordFundingRate();
            dailyPriceJob.recordDailyClose();
        });

        assertThat(jdbc.queryForList("SELECT event FROM activity_log WHERE outcome = 'failure'"
                + " AND category IN ('PRICE', 'TRADE') AND error LIKE '%500%' ORDER BY id", String.class))
                .containsExactly("price.poll.failed", "funding.failed", "price.daily.failed");
    }
}
