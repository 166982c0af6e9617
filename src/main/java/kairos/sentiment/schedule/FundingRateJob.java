/*
 * Fetches the current funding rate from the LN Markets client on a UTC cron schedule, labels it
 * bullish, bearish or neutral through classify, stores the rate with that label in the funding
 * repository, and records the outcome in the activity log. A failure in the fetch, the
 * classification or the insert is logged as a failure under the TRADE category instead of escaping
 * the scheduled method.
 */
package kairos.sentiment.schedule;

import java.math.BigDecimal;
import java.util.Map;

import kairos.client.lnmarkets.FundingRate;
import kairos.client.lnmarkets.LnMarketsClient;
import kairos.sentiment.funding.FundingRateRepository;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Records the LN Markets funding rate together with its sentiment modifier.
 */
@Component
public class FundingRateJob {

    /**
     * Both bounds are inclusive in classify: a rate of exactly -0.00005 counts as bullish and
     * exactly 0.0001 as bearish, and anything strictly between them is neutral.
     */
    private static final BigDecimal BULLISH_BELOW = new BigDecimal("-0.00005");
    private static final BigDecimal BEARISH_ABOVE = new BigDecimal("0.0001");

    private final LnMarketsClient lnMarketsClient;

    private final FundingRateRepository fundingRateRepository;

    private final ActivityLogger activityLogger;

    public FundingRateJob(
            LnMarketsClient lnMarketsClient,
            FundingRateRepository fundingRateRepository,
            ActivityLogger activityLogger
    ) {
        this.lnMarketsClient = lnMarketsClient;
        this.fundingRateRepository = fundingRateRepository;
        this.activityLogger = activityLogger;
    }

    @Scheduled(cron = "${kairos.schedule.funding-cron}", zone = "UTC")
    public void recordFundingRate() {
        try {
            FundingRate funding = lnMarketsClient.fundingRate();
            String modifier = classify(funding.rate());
            fundingRateRepository.insert(funding.rate(), modifier);
            // Reached only after the insert returns, so a success entry means the row was written.
            activityLogger.logSuccess(
                    ActivityCategory.TRADE,
                    "funding.recorded",
                    "Funding rate " + funding.rate() + " (" + modifier + ")",
                    Map.of(
                            "rate", funding.rate(),
                            "modifier", modifier
                    )
            );
        } catch (RuntimeException e) {
            activityLogger.logFailure(
                    ActivityCategory.TRADE,
                    "funding.failed",
                    "Funding rate recording failed",
                    e.getClass().getSimpleName() + ": " + e.getMessage()
            );
        }
    }

    /**
     * compareTo ignores scale, so 0.00010 meets the bearish bound just as 0.0001 does; for example
     * -0.0002 gives bullish and 0.00003 gives neutral.
     */
    private String classify(BigDecimal rate) {
        if (rate.compareTo(BULLISH_BELOW) <= 0) {
            return "bullish_modifier";
        }
        if (rate.compareTo(BEARISH_ABOVE) >= 0) {
            return "bearish_modifier";
        }

        return "neutral";
    }
}
