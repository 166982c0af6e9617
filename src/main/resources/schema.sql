-- Kairos sentiment back end: applied at every start; each statement is idempotent.

CREATE TABLE IF NOT EXISTS articles (
    id           BIGSERIAL PRIMARY KEY,
    url          TEXT        NOT NULL UNIQUE,
    title        TEXT,
    body         TEXT,
    source       TEXT        NOT NULL,
    published_at TIMESTAMPTZ,
    scraped_at   TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS sentiment_scores (
    id         BIGSERIAL PRIMARY KEY,
    article_id BIGINT      NOT NULL REFERENCES articles (id),
    sentiment  TEXT        NOT NULL,
    score      NUMERIC     NOT NULL,
    reasoning  TEXT,
    relevance  TEXT        NOT NULL,
    scored_at  TIMESTAMPTZ NOT NULL DEFAULT now()
);
CREATE INDEX IF NOT EXISTS sentiment_scores_scored_at ON sentiment_scores (scored_at);

CREATE TABLE IF NOT EXISTS composite_scores (
    id              BIGSERIAL PRIMARY KEY,
    computed_at     TIMESTAMPTZ NOT NULL DEFAULT now(),
    window_hours    INTEGER     NOT NULL,
    news_score      NUMERIC,
    social_score    NUMERIC,
    technical_score NUMERIC,
    composite       NUMERIC     NOT NULL,
    article_count   INTEGER     NOT NULL
);

CREATE TABLE IF NOT EXISTS trade_signals (
    id              BIGSERIAL PRIMARY KEY,
    created_at      TIMESTAMPTZ NOT NULL DEFAULT now(),
    composite_score NUMERIC     NOT NULL,
    signal          TEXT        NOT NULL,
    reason          TEXT,
    confidence      NUMERIC     NOT NULL,
    acted_on        BOOLEAN     NOT NULL DEFAULT false
);

CREATE TABLE IF NOT EXISTS btc_funding_rates (
    id          BIGSERIAL PRIMARY KEY,
    recorded_at TIMESTAMPTZ NOT NULL DEFAULT now(),
    rate        NUMERIC     NOT NULL,
    signal      TEXT        NOT NULL
);

CREATE TABLE IF NOT EXISTS btc_mempool_snapshots (
    id               BIGSERIAL PRIMARY KEY,
    recorded_at      TIMESTAMPTZ NOT NULL DEFAULT now(),
    size_vmb         NUMERIC,
    fee_next_block   INTEGER,
    fee_30min        INTEGER,
    fee_1hour        INTEGER,
    fee_economy      INTEGER,
    tx_count         INTEGER,
    projected_blocks INTEGER,
    congestion_state TEXT        NOT NULL,
    context_label    TEXT        NOT NULL
);
CREATE INDEX IF NOT EXISTS btc_mempool_snapshots_recorded_at ON btc_mempool_snapshots (recorded_at);

CREATE TABLE IF NOT EXISTS btc_price_snapshots (
    id          BIGSERIAL PRIMARY KEY,
    recorded_at TIMESTAMPTZ NOT NULL DEFAULT now(),
    price_usd   NUMERIC     NOT NULL
);
CREATE INDEX IF NOT EXISTS btc_price_snapshots_recorded_at ON btc_price_snapshots (recorded_at);

CREATE TABLE IF NOT EXISTS btc_daily_prices (
    date      DATE PRIMARY KEY,
    open_usd  NUMERIC,
    high_usd  NUMERIC,
    low_usd   NUMERIC,
    close_usd NUMERIC
);

CREATE TABLE IF NOT EXISTS btc_intraday_adx (
    bar_time    TIMESTAMPTZ PRIMARY KEY,
    adx         NUMERIC,
    plus_di     NUMERIC,
    minus_di    NUMERIC,
    regime      TEXT,
    bias        TEXT,
    bar_count   INTEGER,
    computed_at TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS btc_technical_sentiment (
    date              DATE PRIMARY KEY,
    ma_7d             NUMERIC,
    ma_30d            NUMERIC,
    momentum_score    NUMERIC,
    roc_7d            NUMERIC,
    roc_30d           NUMERIC,
    volatility_14d    NUMERIC,
    rsi_14d           NUMERIC,
    drawdown_ath      NUMERIC,
    technical_score   NUMERIC     NOT NULL,
    rsi_weekly        NUMERIC,
    rsi_monthly       NUMERIC,
    rsi_divergence    TEXT,
    macd_line         NUMERIC,
    macd_signal       NUMERIC,
    macd_histogram    NUMERIC,
    macd_weekly_hist  NUMERIC,
    macd_monthly_hist NUMERIC,
    macd_cross        TEXT,
    macd_zero         TEXT,
    macd_state        TEXT,
    macd_divergence   TEXT,
    adx               NUMERIC,
    plus_di           NUMERIC,
    minus_di          NUMERIC,
    adx_regime        TEXT,
    adx_bias          TEXT,
    computed_at       TIMESTAMPTZ NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS activity_log (
    id        BIGSERIAL PRIMARY KEY,
    logged_at TIMESTAMPTZ NOT NULL DEFAULT now(),
    category  TEXT        NOT NULL,
    event     TEXT        NOT NULL,
    outcome   TEXT        NOT NULL,
    message   TEXT,
    detail    JSONB,
    error     TEXT
);
CREATE INDEX IF NOT EXISTS activity_log_logged_at ON activity_log (logged_at);
