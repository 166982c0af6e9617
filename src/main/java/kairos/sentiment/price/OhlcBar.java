package kairos.sentiment.price;

/**
 * A single price bar with high, low and close, e.g. one hour rolled up from
 * {@code btc_price_snapshots}.
 */
public record OhlcBar(double high, double low, double close) {}
