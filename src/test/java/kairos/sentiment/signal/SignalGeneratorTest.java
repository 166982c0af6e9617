package kairos.sentiment.signal;

import kairos.config.CompositeConfig;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SignalGeneratorTest {

    private final SignalGenerator generator = new SignalGenerator();
    private final CompositeConfig cfg = new CompositeConfig(0.4, 0.2, 0.4, 0.3, -0.3);

    @Test
    void bothThresholdsAreInclusive() {
        assertThat(generator.generate(0.3, cfg).signal()).isEqualTo(Signal.LONG);
        assertThat(generator.generate(-0.3, cfg).signal()).isEqualTo(Signal.SHORT);
        assertThat(generator.generate(0.299, cfg).signal()).isEqualTo(Signal.HOLD);
        assertThat(generator.generate(-0.299, cfg).signal()).isEqualTo(Signal.HOLD);
    }

    @Test
    void confidenceIsTheDistancePastTheThresholdOverTheHeadroom() {
        assertThat(generator.generate(0.65, cfg).confidence()).isEqualTo(0.5);
        assertThat(generator.generate(-0.65, cfg).confidence()).isEqualTo(0.5);
        assertThat(generator.generate(0.3, cfg).confidence()).isZero();
        assertThat(generator.generate(0.1, cfg).confidence()).isZero();
    }
}
