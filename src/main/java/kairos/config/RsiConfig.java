package kairos.config;

import static java.util.Objects.requireNonNullElse;

/** Wilder RSI period and divergence look-back; unset values fall back to {@link #defaults()}. */
public record RsiConfig(Integer period, Integer divergenceLookback) {

    public static RsiConfig defaults() {
        return new RsiConfig(14, 14);
    }

    public RsiConfig orDefaults() {
        RsiConfig d = defaults();
        return new RsiConfig(requireNonNullElse(period, d.period),
                requireNonNullElse(divergenceLookback, d.divergenceLookback));
    }
}
