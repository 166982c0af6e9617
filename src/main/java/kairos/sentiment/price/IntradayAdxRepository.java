/*
 * Writes and reads intraday ADX rows in the btc_intraday_adx table through Spring's
 * named-parameter JDBC template. upsertLatest keeps at most one row per bar_time: a repeated bar
 * overwrites every indicator column and refreshes computed_at. latest reads back the row with the
 * greatest bar_time and maps it to IntradayAdx. The two methods share only the table, so they can
 * be called in any order.
 */
package kairos.sentiment.price;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Optional;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class IntradayAdxRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public IntradayAdxRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Upsert one intraday compute — same bar_time replaces, so repeated runs within a bar are idempotent. */
    public void upsertLatest(Instant barTime, Double adx, Double plusDi, Double minusDi,
                             String regime, String bias, Integer barCount) {
        // barTime must be non-null because Timestamp.from dereferences it; the indicator arguments
        // may be null and are bound as SQL NULL.
        MapSqlParameterSource p = new MapSqlParameterSource()
                .addValue("barTime",  Timestamp.from(barTime))
                .addValue("adx",      adx)
                .addValue("plusDi",   plusDi)
                .addValue("minusDi",  minusDi)
                .addValue("regime",   regime)
                .addValue("bias",     bias)
                .addValue("barCount", barCount);
        // ON CONFLICT needs a unique constraint on bar_time; a new bar_time inserts a fresh row,
        // so history grows by one row per bar.
        jdbc.update("""
            INSERT INTO btc_intraday_adx (bar_time, adx, plus_di, minus_di, regime, bias, bar_count)
            VALUES (:barTime, :adx, :plusDi, :minusDi, :regime, :bias, :barCount)
            ON CONFLICT (bar_time) DO UPDATE SET
              adx = EXCLUDED.adx,
              plus_di = EXCLUDED.plus_di,
              minus_di = EXCLUDED.minus_di,
              regime = EXCLUDED.regime,
              bias = EXCLUDED.bias,
              bar_count = EXCLUDED.bar_count,
              computed_at = now()
            """, p);
    }

    /** The single most-recently-computed intraday ADX row, if any exists. */
    public Optional<IntradayAdx> latest() {
        // LIMIT 1 makes the list hold zero or one element, so an empty table yields
        // Optional.empty().
        return jdbc.getJdbcTemplate().query(
            "SELECT bar_time, adx, plus_di, minus_di, regime, bias, bar_count FROM btc_intraday_adx ORDER BY bar_time DESC LIMIT 1",
            (rs, i) -> {
            // Numeric columns are read as BigDecimal so SQL NULL stays null instead of becoming
            // 0.0, which getDouble would return.
            var adxBd      = rs.getBigDecimal("adx");
            var plusDiBd   = rs.getBigDecimal("plus_di");
            var minusDiBd  = rs.getBigDecimal("minus_di");
            // getObject keeps a NULL count apart from zero; the cast expects the driver to return
            // Integer for this column.
            Object cntObj  = rs.getObject("bar_count");
            return new IntradayAdx(
                    rs.getTimestamp("bar_time").toInstant(),
                    adxBd     == null ? null : adxBd.doubleValue(),
                    plusDiBd  == null ? null : plusDiBd.doubleValue(),
                    minusDiBd == null ? null : minusDiBd.doubleValue(),
                    rs.getString("regime"),
                    rs.getString("bias"),
                    cntObj    == null ? null : (Integer) cntObj
            );
        }).stream().findFirst();
    }
}
