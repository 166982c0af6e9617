package kairos.sentiment.mempool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

/**
 * Captures mempool.space near-term fee/mempool data: the mempool size and count from {@code GET /api/mempool},
 * the recommended fees from {@code GET /api/v1/fees/recommended}, and the projected block queue
 * from {@code GET /api/v1/fees/mempool-blocks}. Failures are isolated in {@link MempoolStep}, which
 * degrades safely instead of breaking the cycle.
 */
@Component
public class MempoolClient {

    private final RestClient rest = RestClient.create();

    /** What one capture fetched, already unit-normalised (size in vMB). */
    public record Reading(
            BigDecimal sizeVmb,            // from /api/mempool vsize (vbytes), expressed in vMB
            Integer feeNextBlock,          // /fees/recommended fastestFee
            Integer fee30min,              // /fees/recommended halfHourFee
            Integer fee1hour,              // /fees/recommended hourFee
            Integer feeEconomy,            // /fees/recommended economyFee
            Integer txCount,               // /api/mempool count
            Integer projectedBlocks        // length of the /fees/mempool-blocks array
    ) {
    }

    /** Any transport/parse failure while fetching the mempool. The step treats this as a safe degrade. */
    public static class MempoolFetchException extends RuntimeException {
        public MempoolFetchException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Fetch one reading from {@code {baseUrl}/api/...}. Throws MempoolFetchException on any failure. */
    public Reading fetch(String baseUrl) {
        try {
            Map<String, Object> mempool = rest.get().uri(baseUrl + "/api/mempool").retrieve().body(Map.class);
            Map<String, Object> fees = rest.get().uri(baseUrl + "/api/v1/fees/recommended").retrieve().body(Map.class);
            List<Object> blocks = rest.get().uri(baseUrl + "/api/v1/fees/mempool-blocks").retrieve().body(List.class);
            return toReading(mempool, fees, blocks);
        } catch (RuntimeException e) {
            throw new MempoolFetchException("Mempool fetch failed", e);
        }
    }

    /** Pure parse of the three response bodies. vbytes -> vMB. */
    static Reading toReading(Map<String, Object> mempool, Map<String, Object> fees, List<Object> blocks) {
        if (mempool == null || fees == null) {
            throw new IllegalStateException("Empty mempool/fees response");
        }
        BigDecimal sizeVmb = num(mempool.get("vsize")) == null ? null
                : BigDecimal.valueOf(num(mempool.get("vsize")).doubleValue())
                        .divide(BigDecimal.valueOf(1_000_000), 2, RoundingMode.HALF_UP);
        return new Reading(
                sizeVmb,
                intOf(fees.get("fastestFee")),
                intOf(fees.get("halfHourFee")),
                intOf(fees.get("hourFee")),
                intOf(fees.get("economyFee")),
                intOf(mempool.get("count")),
                blocks == null ? null : blocks.size());
    }

    private static Number num(Object o) {
        return o instanceof Number n ? n : null;
    }

    private static Integer intOf(Object o) {
        return o instanceof Number n ? n.intValue() : null;
    }
}
