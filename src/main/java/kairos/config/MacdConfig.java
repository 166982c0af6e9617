package kairos.config;

import static java.util.Objects.requireNonNullElse;

/**
 * MACD periods, divergence look-back, and the weights of its vote: per time frame and per state
 * (an early reversal weighs the most). Unset values fall back to {@link #defaults()}.
 */
public record MacdConfig(Integer fastPeriod, Integer slowPeriod, Integer signalPeriod, Integer divergenceLookback,
                         Double dailyWeight, Double weeklyWeight, Double monthlyWeight,
                         Double earlyReversalWeight, Double continuationWeight) {

    public static MacdConfig defaults() {
        return new MacdConfig(12, 26, 9, 26, 0.5, 0.3, 0.2, 1.0, 0.6);
    }

    public MacdConfig orDefaults() {
        MacdConfig d = defaults();
        return new MacdConfig(requireNonNullElse(fastPeriod, d.fastPeriod),
                requireNonNullElse(slowPeriod, d.slowPeriod),
                requireNonNullElse(signalPeriod, d.signalPeriod),
                requireNonNullElse(divergenceLookback, d.divergenceLookback),
                requireNonNullElse(dailyWeight, d.dailyWeight),
                requireNonNullElse(weeklyWeight, d.weeklyWeight),
                requireNonNullElse(monthlyWeight, d.monthlyWeight),
                requireNonNullElse(earlyReversalWeight, d.earlyReversalWeight),
                requireNonNullElse(continuationWeight, d.continuationWeight));
    }
}
