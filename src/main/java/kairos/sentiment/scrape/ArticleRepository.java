package kairos.sentiment.scrape;

import java.sql.Timestamp;
import java.util.List;
import java.util.OptionalLong;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Persists scraped articles into the {@code articles} table. Idempotent by URL: scraping the same
 * feed twice yields exactly one row per article (enforced with ON CONFLICT (url) DO NOTHING).
 */
@Repository
public class ArticleRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public ArticleRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Inserts the article unless its URL already exists. Returns the new row id, or empty if the URL
     * was a duplicate.
     */
    public OptionalLong insertIfNew(Article article) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("url", article.url())
                .addValue("title", article.title())
                .addValue("body", article.body())
                .addValue("source", article.source())
                .addValue("publishedAt", article.publishedAt() == null ? null : Timestamp.from(article.publishedAt()));

        List<Long> ids = jdbc.query("""
                INSERT INTO articles (url, title, body, source, published_at)
                VALUES (:url, :title, :body, :source, :publishedAt)
                ON CONFLICT (url) DO NOTHING
                RETURNING id
                """, params, (rs, n) -> rs.getLong("id"));

        return ids.isEmpty() ? OptionalLong.empty() : OptionalLong.of(ids.get(0));
    }

    public long count() {
        Long n = jdbc.getJdbcTemplate().queryForObject("SELECT count(*) FROM articles", Long.class);
        return n == null ? 0 : n;
    }
}
