/*
 * Tests MempoolClassifier's congestion and context rules, and MempoolClient.toReading's conversion
 * of raw API maps, with a config whose window is three snapshots.
 */
package kairos.sentiment.mempool;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kairos.config.MempoolConfig;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MempoolRulesTest {

    private final MempoolClassifier classifier = new MempoolClassifier();
    // congested at >= 80 vMB and >= 8 blocks, clear at <= 1 block, empty under 2 vMB, window 3, surge +50%
    private final MempoolConfig cfg = new MempoolConfig("u", true, 0.1, 3, 80, 8, 1, 2, 0.5);

    /**
     * Three identical snapshots exactly fill the window of 3; only size and fastest fee vary, and
     * the labels are "normal".
     */
    private static List<MempoolSnapshot> history(double sizeVmb, int fee) {
        MempoolSnapshot s = new MempoolSnapshot(null, BigDecimal.valueOf(sizeVmb), fee, null, null, null,
                null, null, "normal", "normal");
        return Collections.nCopies(3, s);
    }

    @Test
    void congestionNeedsBothSizeAndQueue() {
        // 90 vMB over 8 blocks is congested; 50 vMB falls short on size; 90 vMB over one block is
        // clear even with the large size; 10 vMB over 4 blocks meets neither rule.
        assertThat(classifier.congestion(new BigDecimal("90"), 8, cfg)).isEqualTo("congested");
        assertThat(classifier.congestion(new BigDecimal("50"), 8, cfg)).isEqualTo("normal");
        assertThat(classifier.congestion(new BigDecimal("90"), 1, cfg)).isEqualTo("clear");
        assertThat(classifier.congestion(new BigDecimal("10"), 4, cfg)).isEqualTo("normal");
    }

    @Test
    void contextStaysNormalUntilTheWindowFills() {
        // Only two snapshots out of a window of 3, so the reading of 100 against 10 stays normal
        // instead of counting as a surge.
        assertThat(classifier.context(new BigDecimal("100"), 100, history(10, 10).subList(0, 2), cfg))
                .isEqualTo("normal");
    }

    @Test
    void apathyWhenEmptyNowAndAcrossTheWindow() {
        // 1 vMB now with 1.5 vMB across the window is all under 2 vMB, which is apathy; 3 vMB now
        // breaks the rule.
        assertThat(classifier.context(new BigDecimal("1"), 1, history(1.5, 1), cfg)).isEqualTo("apathy");
        assertThat(classifier.context(new BigDecimal("3"), 1, history(1.5, 1), cfg)).isEqualTo("normal");
    }

    @Test
    void demandSurgeNeedsBothSizeAndFeeToRise() {
        // Against 10 vMB and fee 10, 15/15 rises exactly 50% on both and counts as a surge; fee 12
        // or size 12 is only +20%.
        assertThat(classifier.context(new BigDecimal("15"), 15, history(10, 10), cfg)).isEqualTo("demand_surge");
        assertThat(classifier.context(new BigDecimal("15"), 12, history(10, 10), cfg)).isEqualTo("normal");
        assertThat(classifier.context(new BigDecimal("12"), 15, history(10, 10), cfg)).isEqualTo("normal");
    }

    @Test
    void readingTurnsVbytesIntoVmb() {
        // 23,456,789 vbytes becomes 23.46 vMB, rounded to two places. The four fee fields fill the
        // Reading in the order fastest, half-hour, hour, economy; the last value is the size of
        // the blocks list.
        MempoolClient.Reading r = MempoolClient.toReading(
                Map.of("vsize", 23_456_789, "count", 48210),
                Map.of("fastestFee", 24, "halfHourFee", 18, "hourFee", 12, "economyFee", 6),
                List.of(Map.of(), Map.of(), Map.of()));

        // Record equality uses BigDecimal.equals, so the size must also carry scale 2.
        assertThat(r).isEqualTo(new MempoolClient.Reading(new BigDecimal("23.46"), 24, 18, 12, 6, 48210, 3));
    }
}
