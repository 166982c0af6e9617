package kairos.sentiment.signal;

import java.util.Locale;

/** What the system would do based on the current composite score. */
public enum Signal {
    LONG,
    SHORT,
    HOLD;

    /** Lowercase code written to the {@code signal} column. */
    public String code() {
        return name().toLowerCase(Locale.ROOT);
    }
}
