/*
 * Writes one sentiment_scores row per ScoredItem and reads recent scores back for aggregation.
 * insert stores direction and relevance as their codes and leaves scored_at out of the column
 * list. recentRelevantScores joins articles to split scores by whether the source starts with
 * "substack", keeping only high or medium relevance inside a trailing hour window.
 */
package kairos.sentiment.score;

import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Stores a score per scored article in {@code sentiment_scores}, traceable via the
 * {@code articles} join.
 */
@Repository
public class SentimentScoreRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public SentimentScoreRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public void insert(ScoredItem item) {
        // Direction and relevance are stored through code(), so an item with a null direction or
        // relevance throws here before any SQL runs.
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("articleId", item.articleId())
                .addValue("sentiment", item.direction().code())
                .addValue("score", item.score())
                .addValue("reasoning", item.reasoning())
                .addValue("relevance", item.relevance().code());
        jdbc.update("""
                INSERT INTO sentiment_scores (article_id, sentiment, score, reasoning, relevance)
                VALUES (:articleId, :sentiment, :score, :reasoning, :relevance)
                """, params);
    }

    /**
     * Scores from relevant articles in the recent window for one side:
     * {@code social=true} → Substack sources, {@code false} → other sources.
     * Only {@code high}/{@code medium} relevance contributes.
     */
    public List<Double> recentRelevantScores(int windowHours, boolean social) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("hours", windowHours)
                .addValue("social", social);
        // With windowHours 6, rows scored within the six hours before the database's now() match,
        // and the boundary is excluded by the strict comparison. A row with a null source gives a
        // null LIKE result, so it matches neither side.
        return jdbc.query("""
                SELECT ss.score
                FROM sentiment_scores ss JOIN articles a ON a.id = ss.article_id
                WHERE ss.relevance IN ('high','medium')
                  AND ss.scored_at > now() - make_interval(hours => :hours)
                  AND (a.source LIKE 'substack%') = :social
                """, params, (rs, n) -> rs.getDouble("score"));
    }

    public long count() {
        Long n = jdbc.getJdbcTemplate().queryForObject("SELECT count(*) FROM sentiment_scores", Long.class);
        // Unboxing a null Long would throw, so a null result is read as zero.
        return n == null ? 0 : n;
    }
}
