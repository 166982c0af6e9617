package kairos.trace;

/** The area of the program an activity-log row belongs to. */
public enum ActivityCategory {
    PRICE,
    SCRAPING,
    SCORING,
    MEMPOOL,
    COMPOSITE,
    SIGNAL,
    TECHNICAL,
    TRADE
}
