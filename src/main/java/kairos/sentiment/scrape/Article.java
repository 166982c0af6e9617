package kairos.sentiment.scrape;

import java.time.Instant;

/**
 * A raw scraped article, normalized across RSS and HTML sources into Java records, and persisted
 * to the {@code articles} table.
 */
public record Article(
        String url,
        String title,
        String body,
        String source,
        Instant publishedAt
) {
}
