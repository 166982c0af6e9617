/*
 * A pipeline step reads the current BTC price from the LN Markets client and pairs it with the
 * local clock time. It persists that snapshot, then stores it in the cycle context under BTC_PRICE
 * and logs a success record. Because the insert comes before the context put, a failing insert
 * stops the step before anything else happens.
 */
package kairos.sentiment.steps;

import java.time.Instant;
import java.util.Map;

import kairos.client.lnmarkets.LnMarketsClient;
import kairos.pipeline.CycleContext;
import kairos.pipeline.PipelineStep;
import kairos.sentiment.price.BtcPrice;
import kairos.sentiment.price.PriceRepository;
import kairos.trace.ActivityCategory;
import kairos.trace.ActivityLogger;

import org.springframework.stereotype.Component;

/**
 * Fetches the current BTC price from LN Markets, stores a snapshot and puts it
 * in the cycle context.
 */
@Component
public class PriceSnapshotStep implements PipelineStep {

    /**
     * Context key under which run stores the BtcPrice, so code reading the price must use this
     * same constant.
     */
    public static final String BTC_PRICE = "btcPrice";

    private final LnMarketsClient lnMarkets;
    private final PriceRepository priceRepository;
    private final ActivityLogger activityLogger;

    public PriceSnapshotStep(LnMarketsClient lnMarkets, PriceRepository priceRepository,
                             ActivityLogger activityLogger) {
        this.lnMarkets = lnMarkets;
        this.priceRepository = priceRepository;
        this.activityLogger = activityLogger;
    }

    @Override
    public int order() {
        // Position value of this step in the pipeline sequence; the scoring step returns 30.
        return 10;
    }

    @Override
    public String name() {
        return "price";
    }

    @Override
    public ActivityCategory category() {
        return ActivityCategory.PRICE;
    }

    @Override
    public void run(CycleContext context) {
        // The timestamp comes from the local clock right after the price call returns, not from LN
        // Markets.
        BtcPrice price = new BtcPrice(lnMarkets.price(), Instant.now());
        priceRepository.insertSnapshot(price);
        context.put(BTC_PRICE, price);
        // The log message and the detail map both carry priceUsd, so the value is readable as text
        // and as a structured field.
        activityLogger.logSuccess(ActivityCategory.PRICE, "price.snapshot.recorded",
                "BTC " + price.priceUsd(), Map.of("priceUsd", price.priceUsd()));
    }
}
