package kairos.sentiment.score;

import java.util.Locale;

/** Which way an article leans for Bitcoin's price. */
public enum Direction {
    BULLISH,
    BEARISH,
    NEUTRAL;

    /** The model's text, case-insensitive; anything else reads as neutral. */
    public static Direction from(String text) {
        for (Direction d : values()) {
            if (d.code().equalsIgnoreCase(text == null ? "" : text.strip())) {
                return d;
            }
        }
        return NEUTRAL;
    }

    /** Lowercase code written to the {@code sentiment} column. */
    public String code() {
        return name().toLowerCase(Locale.ROOT);
    }
}
