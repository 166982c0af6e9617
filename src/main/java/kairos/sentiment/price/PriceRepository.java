package kairos.sentiment.price;

import java.sql.Date;
import java.util.List;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PriceRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public PriceRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Appends a single price snapshot to the btc_price_snapshots table. */
    public void insertSnapshot(BtcPrice price) {
        jdbc.update(
                "INSERT INTO btc_price_snapshots (price_usd) VALUES (:price)",
                new MapSqlParameterSource("price", price.priceUsd())
        );
    }

    /** Inserts or replaces the daily OHLC row for a calendar date. */
    public void upsertDaily(DailyOhlc ohlc) {
        MapSqlParameterSource p = new MapSqlParameterSource()
                .addValue("date", Date.valueOf(ohlc.date()))
                .addValue("open",  ohlc.open())
                .addValue("high",  ohlc.high())
                .addValue("low",   ohlc.low())
                .addValue("close", ohlc.close());
        jdbc.update("""
            INSERT INTO btc_daily_prices (date, open_usd, high_usd, low_usd, close_usd)
            VALUES (:date, :open, :high, :low, :close)
            ON CONFLICT (date) DO UPDATE SET
              open_usd = EXCLUDED.open_usd, high_usd = EXCLUDED.high_usd,
              low_usd = EXCLUDED.low_usd, close_usd = EXCLUDED.close_usd
            """, p);
    }

    public void upsertDaily(List<DailyOhlc> rows) {
        rows.forEach(this::upsertDaily);
    }

    /** The daily closing series, oldest-first. */
    public List<Double> closesAscending() {
        return jdbc.getJdbcTemplate().query(
                "SELECT close_usd FROM btc_daily_prices WHERE close_usd IS NOT NULL ORDER BY date ASC",
                (rs, i) -> rs.getDouble("close_usd"));
    }

    /** Daily close series (oldest-first) paired with calendar dates. */
    public List<DatedClose> datedClosesAscending() {
        return jdbc.getJdbcTemplate().query(
                "SELECT date, close_usd FROM btc_daily_prices WHERE close_usd IS NOT NULL ORDER BY date ASC",
                (rs, i) -> new DatedClose(rs.getDate("date").toLocalDate(), rs.getDouble("close_usd")));
    }

    /** Daily OHLC series (oldest-first) filtered to rows where high, low, AND close are all non-null. */
    public List<DatedOhlc> datedOhlcAscending() {
        return jdbc.getJdbcTemplate().query("""
            SELECT date, high_usd, low_usd, close_usd FROM btc_daily_prices
            WHERE high_usd IS NOT NULL AND low_usd IS NOT NULL AND close_usd IS NOT NULL
            ORDER BY date ASC
            """,
            (rs, n) -> new DatedOhlc(
                rs.getDate("date").toLocalDate(),
                rs.getBigDecimal("high_usd").doubleValue(),
                rs.getBigDecimal("low_usd").doubleValue(),
                rs.getBigDecimal("close_usd").doubleValue()));
    }

    public long dailyCount() {
        Long n = jdbc.getJdbcTemplate().queryForObject(
                "SELECT count(*) FROM btc_daily_prices", Long.class);
        return n == null ? 0 : n;
    }

    /** Total number of intraday price snapshots recorded so far. */
    public long snapshotCount() {
        Long n = jdbc.getJdbcTemplate().queryForObject(
                "SELECT count(*) FROM btc_price_snapshots", Long.class);
        return n == null ? 0 : n;
    }

    /**
     * Aggregates raw intraday snapshots into hourly OHLC bars (oldest-first).
     *
     * <p>Close is the last (most recent) price recorded within each hour bucket,
     * derived via {@code array_agg ORDER BY recorded_at DESC} + taking element [1].
     *
     * @param lookbackHours how many hours of history to consider
     * @return OHLC bars oldest-first, one per hour that had at least one snapshot
     */
    public List<OhlcBar> hourlyOhlcBars(int lookbackHours) {
        return jdbc.getJdbcTemplate().query("""
            SELECT max(price_usd) AS high, min(price_usd) AS low,
                   (array_agg(price_usd ORDER BY recorded_at DESC))[1] AS close
            FROM btc_price_snapshots
            WHERE recorded_at >= now() - make_interval(hours => ?)
            GROUP BY date_trunc('hour', recorded_at)
            ORDER BY date_trunc('hour', recorded_at) ASC
            """,
            (rs, n) -> new OhlcBar(
                    rs.getBigDecimal("high").doubleValue(),
                    rs.getBigDecimal("low").doubleValue(),
                    rs.getBigDecimal("close").doubleValue()),
            lookbackHours);
    }
}
