package kairos.sentiment.funding;

import java.math.BigDecimal;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Persistence for {@code btc_funding_rates}: the perpetual-futures funding rate and the
 * {@code signal} recorded alongside it.
 */
@Repository
public class FundingRateRepository {

    private final NamedParameterJdbcTemplate jdbc;

    public FundingRateRepository(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Store one observed funding rate and its signal. */
    public void insert(BigDecimal rate, String signal) {
        MapSqlParameterSource params = new MapSqlParameterSource()
                .addValue("rate", rate)
                .addValue("signal", signal);
        jdbc.update("INSERT INTO btc_funding_rates (rate, signal) VALUES (:rate, :signal)", params);
    }

    public long count() {
        Long n = jdbc.getJdbcTemplate().queryForObject("SELECT count(*) FROM btc_funding_rates", Long.class);
        return n == null ? 0 : n;
    }
}
