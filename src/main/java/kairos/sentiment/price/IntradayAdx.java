package kairos.sentiment.price;

import java.time.Instant;

/**
 * An intraday ADX snapshot row from {@code btc_intraday_adx}.
 * Indicator fields are boxed because the stored values may be null.
 */
public record IntradayAdx(Instant barTime, Double adx, Double plusDi, Double minusDi,
                          String regime, String bias, Integer barCount) {}
