/*
 * Stores composite sentiment results as rows of composite_scores and reports how many rows that
 * table holds. insert binds each CompositeResult component to a named SQL placeholder, and count
 * runs a plain count query through the underlying JdbcTemplate.
 */
package kairos.sentiment.composite;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class CompositeScoreRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public CompositeScoreRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public void insert(CompositeResult result) {
        // Each key added here must match a :name placeholder in the INSERT below, or the update
        // fails with an unbound parameter.
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("window", result.windowHours())
                .addValue("news", result.news())
                .addValue("social", result.social())
                .addValue("technical", result.technical())
                .addValue("composite", result.composite())
                .addValue("count", result.articleCount());
        jdbc.update("""
                INSERT INTO composite_scores
                  (window_hours, news_score, social_score, technical_score, composite, article_count)
                VALUES (:window, :news, :social, :technical, :composite, :count)
                """, params);
    }

    public long count() {
        Long n = jdbc.getJdbcTemplate().queryForObject("SELECT count(*) FROM composite_scores", Long.class);
        // A null boxed result is mapped to 0 rather than unboxed.
        return n == null ? 0 : n;
    }
}
