package kairos.sentiment.price;

import java.time.LocalDate;

/** A daily OHLC bar paired with its calendar date (oldest-first series). */
public record DatedOhlc(LocalDate date, double high, double low, double close) {}
