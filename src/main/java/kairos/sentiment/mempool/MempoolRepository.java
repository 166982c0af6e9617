/*
 * Writes one row per mempool capture and reads rows back as MempoolSnapshot records, all through
 * named-parameter JDBC. The insert does not write recorded_at, and both readers sort on that
 * column and share map to turn rows into records. Since recent sorts newest first, the last
 * element of its list is the oldest snapshot in the window.
 */
package kairos.sentiment.mempool;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Persistence for {@code btc_mempool_snapshots}. Every capture is stored with the readings that
 * produced its labels, so a "demand surge" or "apathy" read can be traced back to its source data.
 */
@Repository
public class MempoolRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public MempoolRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public void insert(MempoolSnapshot s) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("size", s.sizeVmb())
                .addValue("feeNext", s.feeNextBlock())
                .addValue("fee30", s.fee30min())
                .addValue("fee1h", s.fee1hour())
                .addValue("feeEcon", s.feeEconomy())
                .addValue("txCount", s.txCount())
                .addValue("blocks", s.projectedBlocks())
                .addValue("congestion", s.congestionState())
                .addValue("context", s.contextLabel());
        // Each :name placeholder must match an addValue key above; a null record field is bound as
        // SQL NULL.
        jdbc.update("""
                INSERT INTO btc_mempool_snapshots
                  (size_vmb, fee_next_block, fee_30min, fee_1hour, fee_economy, tx_count,
                   projected_blocks, congestion_state, context_label)
                VALUES (:size, :feeNext, :fee30, :fee1h, :feeEcon, :txCount, :blocks, :congestion, :context)
                """, params);
    }

    /** The most recent stored snapshot, or empty before any capture ever landed. */
    public Optional<MempoolSnapshot> latest() {
        // LIMIT 1 yields a list of zero or one rows, so findFirst gives an empty Optional while
        // the table is empty.
        return jdbc.getJdbcTemplate().query("""
                SELECT recorded_at, size_vmb, fee_next_block, fee_30min, fee_1hour, fee_economy,
                       tx_count, projected_blocks, congestion_state, context_label
                FROM btc_mempool_snapshots ORDER BY recorded_at DESC LIMIT 1
                """, MempoolRepository::map).stream().findFirst();
    }

    /** The most recent {@code n} stored snapshots, newest first — the window context compares against. */
    public List<MempoolSnapshot> recent(int n) {
        // Returns fewer than n rows when the table holds fewer, and an empty list when it holds
        // none.
        return jdbc.query("""
                SELECT recorded_at, size_vmb, fee_next_block, fee_30min, fee_1hour, fee_economy,
                       tx_count, projected_blocks, congestion_state, context_label
                FROM btc_mempool_snapshots ORDER BY recorded_at DESC LIMIT :n
                """, new MapSqlParameterSource("n", n), MempoolRepository::map);
    }

    private static MempoolSnapshot map(ResultSet rs, int rowNum) throws SQLException {
        // A null recorded_at stays null instead of failing on toInstant.
        return new MempoolSnapshot(
                rs.getTimestamp("recorded_at") == null ? null : rs.getTimestamp("recorded_at").toInstant(),
                rs.getBigDecimal("size_vmb"),
                intOrNull(rs, "fee_next_block"),
                intOrNull(rs, "fee_30min"),
                intOrNull(rs, "fee_1hour"),
                intOrNull(rs, "fee_economy"),
                intOrNull(rs, "tx_count"),
                intOrNull(rs, "projected_blocks"),
                rs.getString("congestion_state"),
                rs.getString("context_label"));
    }

    private static Integer intOrNull(ResultSet rs, String col) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is what separates a stored 0 from a missing
        // reading; a NULL fee_next_block maps to null, not 0.
        int v = rs.getInt(col);
        return rs.wasNull() ? null : v;
    }

    /** Zero stand-in for a null BigDecimal — for computing ratios over possibly-absent readings. */
    public static BigDecimal nz(BigDecimal v) {
        // Treats an absent reading as zero, so nz(null).add(x) equals x.
        return v == null ? BigDecimal.ZERO : v;
    }
}
