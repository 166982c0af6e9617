/*
 * Holds the ADX settings as nullable fields, so a partly set configuration can be completed from
 * fixed defaults.
 */
package kairos.config;

import java.math.BigDecimal;

import static java.util.Objects.requireNonNullElse;

/** Wilder ADX period, regime thresholds and the intraday look-back; unset values fall back to {@link #defaults()}. */
public record AdxConfig(Integer period, BigDecimal trendingThreshold, BigDecimal rangingThreshold,
                        Integer intradayLookbackHours) {

    public static AdxConfig defaults() {
        return new AdxConfig(14, new BigDecimal("25"), new BigDecimal("20"), 48);
    }

    public AdxConfig orDefaults() {
        AdxConfig d = defaults();
        // Each null field takes its own default, so setting only the period to 20 gives (20, 25,
        // 20, 48).
        return new AdxConfig(requireNonNullElse(period, d.period),
                requireNonNullElse(trendingThreshold, d.trendingThreshold),
                requireNonNullElse(rangingThreshold, d.rangingThreshold),
                requireNonNullElse(intradayLookbackHours, d.intradayLookbackHours));
    }
}
