package kairos.sentiment.price;

import java.time.LocalDate;

/** A daily close price paired with its calendar date (oldest-first series). */
public record DatedClose(LocalDate date, double close) {}
