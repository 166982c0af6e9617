package kairos.sentiment.score;

import java.util.Locale;

/** How much an article bears on Bitcoin's price; only high and medium count towards the composite. */
public enum Relevance {
    HIGH,
    MEDIUM,
    LOW;

    /** The model's text, case-insensitive; anything else reads as low. */
    public static Relevance from(String text) {
        for (Relevance r : values()) {
            if (r.code().equalsIgnoreCase(text == null ? "" : text.strip())) {
                return r;
            }
        }
        return LOW;
    }

    /** Lowercase code written to the {@code relevance} column. */
    public String code() {
        return name().toLowerCase(Locale.ROOT);
    }
}
