/*
 * Writes trade signal results as rows of the trade_signals table and counts those rows, using
 * Spring's named-parameter JDBC template for the insert and the plain template for the count.
 */
package kairos.sentiment.signal;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class TradeSignalRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public TradeSignalRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Records the signal with {@code acted_on} set to false. */
    public void insert(SignalResult result) {
        // The signal is bound through its code() value rather than the object itself, while
        // composite, reason and confidence are bound as given.
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("composite", result.composite())
                .addValue("signal", result.signal().code())
                .addValue("reason", result.reason())
                .addValue("confidence", result.confidence());
        jdbc.update("""
                INSERT INTO trade_signals (composite_score, signal, reason, confidence, acted_on)
                VALUES (:composite, :signal, :reason, :confidence, false)
                """, params);
    }

    public long count() {
        Long n = jdbc.getJdbcTemplate()
                .queryForObject("SELECT count(*) FROM trade_signals", Long.class);
        // A null result from queryForObject is reported as zero rows instead of being unboxed into
        // a NullPointerException.
        return n == null ? 0 : n;
    }
}
