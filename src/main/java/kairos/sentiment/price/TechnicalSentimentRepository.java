/*
 * Stores TechnicalSentiment records in the btc_technical_sentiment table, one row per date, and
 * reads back summaries. upsert binds each record field as a named parameter and inserts a row.
 * When a row for that date already exists, it overwrites every other column instead. latestScore,
 * count and existingDates query through the underlying JdbcTemplate.
 */
package kairos.sentiment.price;

import java.sql.Date;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class TechnicalSentimentRepository {

  private final NamedParameterJdbcTemplate jdbc;

  public TechnicalSentimentRepository(NamedParameterJdbcTemplate jdbc) {
    this.jdbc = jdbc;
  }

  /**
   * Every parameter name must match a placeholder in the statement below. Null record fields are
   * bound as SQL NULL, so a recompute overwrites earlier values with nulls where an indicator is
   * now missing. Date.valueOf needs a non-null date.
   */
  public void upsert(TechnicalSentiment t) {
    MapSqlParameterSource params = new MapSqlParameterSource()
        .addValue("date", Date.valueOf(t.date()))
        .addValue("ma7", t.ma7())
        .addValue("ma30", t.ma30())
        .addValue("momentum", t.momentum())
        .addValue("roc7", t.roc7())
        .addValue("roc30", t.roc30())
        .addValue("volatility", t.volatility())
        .addValue("rsi", t.rsi())
        .addValue("drawdown", t.drawdown())
        .addValue("score", t.technicalScore())
        .addValue("rsiWeekly", t.rsiWeekly())
        .addValue("rsiMonthly", t.rsiMonthly())
        .addValue("rsiDivergence", t.rsiDivergence())
        .addValue("macdLine", t.macdLine())
        .addValue("macdSignal", t.macdSignal())
        .addValue("macdHistogram", t.macdHistogram())
        .addValue("macdWeeklyHist", t.macdWeeklyHist())
        .addValue("macdMonthlyHist", t.macdMonthlyHist())
        .addValue("macdCross", t.macdCross())
        .addValue("macdZero", t.macdZero())
        .addValue("macdState", t.macdState())
        .addValue("macdDivergence", t.macdDivergence())
        .addValue("adx", t.adx())
        .addValue("plusDi", t.plusDi())
        .addValue("minusDi", t.minusDi())
        .addValue("adxRegime", t.adxRegime())
        .addValue("adxBias", t.adxBias());
    // ON CONFLICT (date) needs a unique constraint or index on date. Every column except date is
    // replaced with the incoming row's value.
    jdbc.update("""
        INSERT INTO btc_technical_sentiment
          (date, ma_7d, ma_30d, momentum_score, roc_7d, roc_30d, volatility_14d,
           rsi_14d, drawdown_ath, technical_score, rsi_weekly, rsi_monthly, rsi_divergence,
           macd_line, macd_signal, macd_histogram, macd_weekly_hist, macd_monthly_hist,
           macd_cross, macd_zero, macd_state, macd_divergence,
           adx, plus_di, minus_di, adx_regime, adx_bias)
        VALUES (:date, :ma7, :ma30, :momentum, :roc7, :roc30, :volatility, :rsi, :drawdown,
                :score, :rsiWeekly, :rsiMonthly, :rsiDivergence,
                :macdLine, :macdSignal, :macdHistogram, :macdWeeklyHist, :macdMonthlyHist,
                :macdCross, :macdZero, :macdState, :macdDivergence,
                :adx, :plusDi, :minusDi, :adxRegime, :adxBias)
        ON CONFLICT (date) DO UPDATE SET
          ma_7d = EXCLUDED.ma_7d, ma_30d = EXCLUDED.ma_30d,
          momentum_score = EXCLUDED.momentum_score, roc_7d = EXCLUDED.roc_7d,
          roc_30d = EXCLUDED.roc_30d, volatility_14d = EXCLUDED.volatility_14d,
          rsi_14d = EXCLUDED.rsi_14d, drawdown_ath = EXCLUDED.drawdown_ath,
          technical_score = EXCLUDED.technical_score, rsi_weekly = EXCLUDED.rsi_weekly,
          rsi_monthly = EXCLUDED.rsi_monthly, rsi_divergence = EXCLUDED.rsi_divergence,
          macd_line = EXCLUDED.macd_line, macd_signal = EXCLUDED.macd_signal,
          macd_histogram = EXCLUDED.macd_histogram, macd_weekly_hist = EXCLUDED.macd_weekly_hist,
          macd_monthly_hist = EXCLUDED.macd_monthly_hist, macd_cross = EXCLUDED.macd_cross,
          macd_zero = EXCLUDED.macd_zero, macd_state = EXCLUDED.macd_state,
          macd_divergence = EXCLUDED.macd_divergence,
          adx = EXCLUDED.adx, plus_di = EXCLUDED.plus_di, minus_di = EXCLUDED.minus_di,
          adx_regime = EXCLUDED.adx_regime, adx_bias = EXCLUDED.adx_bias
        """, params);
  }

  /**
   * Returns the score of the newest date, or empty if the table has no rows. A SQL NULL score
   * comes back as 0.0, because getDouble maps NULL to 0.
   */
  public Optional<Double> latestScore() {
    return jdbc.getJdbcTemplate().query(
        "SELECT technical_score FROM btc_technical_sentiment ORDER BY date DESC LIMIT 1",
        (rs, rowNum) -> rs.getDouble("technical_score")).stream().findFirst();
  }

  public long count() {
    // The null check guards the boxed result, so the method returns 0 instead of throwing on
    // unboxing.
    Long n = jdbc.getJdbcTemplate().queryForObject(
        "SELECT count(*) FROM btc_technical_sentiment", Long.class);
    return n == null ? 0L : n;
  }

  /** All stored dates. */
  public Set<LocalDate> existingDates() {
    // Loads the date of every row in the table into a HashSet, so membership checks take constant
    // time. The cost grows with the table size.
    return new HashSet<>(jdbc.getJdbcTemplate().query(
        "SELECT date FROM btc_technical_sentiment",
        (rs, rowNum) -> rs.getDate("date").toLocalDate()));
  }
}
