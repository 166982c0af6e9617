/*
 * Polls the LN Markets client for the BTC price at a fixed rate and writes each reading, stamped
 * with Instant.now() at the time of the poll, as a snapshot in the price repository. A failed poll
 * or insert is written to the activity log under PRICE instead of propagating.
 */
package kairos.sentiment.schedule;

import java.time.Instant;

import kairos.client.lnmarkets.LnMarketsClient;
import kairos.sentiment.price.BtcPrice;
import kairos.sentiment.price.PriceRepository;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Samples the live LN Markets BTC index at a fixed rate (every minute by default)
 * and stores each sample as a price snapshot.
 */
@Component
public class PricePollJob {

    private final LnMarketsClient lnMarkets;
    private final PriceRepository priceRepository;
    private final ActivityLogger activityLogger;

    public PricePollJob(LnMarketsClient lnMarkets,
                        PriceRepository priceRepository,
                        ActivityLogger activityLogger) {
        this.lnMarkets = lnMarkets;
        this.priceRepository = priceRepository;
        this.activityLogger = activityLogger;
    }

    /**
     * fixedRate counts from the start of each run; without the property the period is 60000 ms,
     * one minute.
     */
    @Scheduled(fixedRateString = "${kairos.schedule.price-poll-ms:60000}")
    public void pollPrice() {
        try {
            priceRepository.insertSnapshot(new BtcPrice(lnMarkets.price(), Instant.now()));
        } catch (RuntimeException e) {
            activityLogger.logFailure(ActivityCategory.PRICE, "price.poll.failed",
                    "Live price poll failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
