/*
 * Unit tests of CompositeCalculator: a null pillar drops both its value and its weight from the
 * weighted average, all null pillars give zero, and the mempool modifier subtracts its magnitude
 * only for demand_surge while it is enabled.
 */
package kairos.sentiment.composite;

import kairos.config.CompositeConfig;
import kairos.config.MempoolConfig;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class CompositeCalculatorTest {

    private final CompositeCalculator calculator = new CompositeCalculator();
    /**
     * Pillar weights are news 0.4, social 0.2 and technical 0.4; the long and short thresholds are
     * 0.3 and -0.3.
     */
    private final CompositeConfig weights = new CompositeConfig(0.4, 0.2, 0.4, 0.3, -0.3);

    private static MempoolConfig modifier(boolean on) {
        // Only the enabled flag changes between calls; the magnitude of 0.1 is what a demand_surge
        // subtracts.
        return new MempoolConfig("u", on, 0.1, 6, 80, 8, 1, 2, 0.5);
    }

    @Test
    void aNullPillarLeavesTheAverageAndItsWeight() {
        CompositeResult r = calculator.compute(0.5, null, -0.1, 3, 24, weights);

        assertThat(r.composite()).isEqualTo(0.2); // (0.4*0.5 + 0.4*-0.1) / 0.8
        assertThat(r.social()).isNull();
    }

    @Test
    void allPillarsNullGiveZero() {
        assertThat(calculator.compute(null, null, null, 0, 24, weights).composite()).isZero();
    }

    @Test
    void demandSurgeLowersTheScoreOnlyWhenTheModifierIsOn() {
        // With only the technical pillar set, the composite is 0.5; demand_surge with the modifier
        // on gives 0.5 - 0.1 = 0.4, while modifier off or any other context leaves 0.5.
        assertThat(calculator.compute(null, null, 0.5, 0, 24, weights, "demand_surge", modifier(true)).composite())
                .isEqualTo(0.4);
        assertThat(calculator.compute(null, null, 0.5, 0, 24, weights, "demand_surge", modifier(false)).composite())
                .isEqualTo(0.5);
        assertThat(calculator.compute(null, null, 0.5, 0, 24, weights, "apathy", modifier(true)).composite())
                .isEqualTo(0.5);
    }
}
