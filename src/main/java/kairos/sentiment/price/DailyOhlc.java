/*
 * Immutable one-day open, high, low and close bar keyed by calendar date.
 */
package kairos.sentiment.price;

import java.math.BigDecimal;
import java.time.LocalDate;

public record DailyOhlc(LocalDate date, BigDecimal open, BigDecimal high, BigDecimal low, BigDecimal close) {}
