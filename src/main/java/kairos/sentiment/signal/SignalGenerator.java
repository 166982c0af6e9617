package kairos.sentiment.signal;

import kairos.config.CompositeConfig;

import org.springframework.stereotype.Component;

/**
 * Turns a composite score into a signal.
 * Greater-than-or-equal vs less-than-or-equal: a composite at exactly
 * the long threshold crosses to LONG, and at exactly the short threshold
 * crosses to SHORT.
 */
@Component
public class SignalGenerator {

    public SignalResult generate(double composite, CompositeConfig cfg) {
        if (composite >= cfg.longThreshold()) {
            return new SignalResult(Signal.LONG,
                    "composite " + composite + " >= long threshold " + cfg.longThreshold(),
                    confidence(composite, cfg.longThreshold()), composite);
        }
        if (composite <= cfg.shortThreshold()) {
            return new SignalResult(Signal.SHORT,
                    "composite " + composite + " <= short threshold " + cfg.shortThreshold(),
                    confidence(composite, cfg.shortThreshold()), composite);
        }
        return new SignalResult(Signal.HOLD,
                "composite " + composite + " between thresholds", 0.0, composite);
    }

    /**
     * Confidence in [0, 1], rounded to three decimals: how far past the threshold
     * the composite sits, scaled against the remaining headroom of the [-1, 1]
     * range at that threshold's side. Symmetric for longs and shorts.
     */
    private double confidence(double composite, double threshold) {
        double t = Math.abs(threshold);
        if (t >= 1.0) {
            return 0.0;
        }
        double c = (Math.abs(composite) - t) / (1.0 - t);
        return Math.round(Math.max(0.0, Math.min(1.0, c)) * 1000.0) / 1000.0;
    }
}
