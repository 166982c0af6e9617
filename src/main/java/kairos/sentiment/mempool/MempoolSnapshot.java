package kairos.sentiment.mempool;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * One captured mempool.space reading plus its classification — a row of {@code btc_mempool_snapshots}.
 * {@code congestionState} is {@code congested}, {@code clear} or {@code normal} and is queryable history,
 * never a score modifier. {@code contextLabel} is demand_surge, apathy, or normal; a demand_surge can
 * apply the configured bearish modifier through the composite calculation.
 */
public record MempoolSnapshot(
        Instant recordedAt,
        BigDecimal sizeVmb,            // mempool vMB
        Integer feeNextBlock,          // sat/vB to confirm in the next block
        Integer fee30min,
        Integer fee1hour,
        Integer feeEconomy,
        Integer txCount,
        Integer projectedBlocks,       // projected block templates in the near-term queue
        String congestionState,        // congested | clear | normal
        String contextLabel            // demand_surge | apathy | normal
) {
    // congestion_state
    public static final String CONGESTED = "congested";
    public static final String CLEAR = "clear";

    // context_label
    public static final String DEMAND_SURGE = "demand_surge";
    public static final String APATHY = "apathy";
    public static final String NORMAL = "normal";
}
