/*
 * Immutable one-day snapshot of price technicals: moving averages, rates of change, volatility,
 * RSI over three timeframes, MACD values and labels, ADX with directional indicators, and a
 * combined score.
 */
package kairos.sentiment.price;

import java.time.LocalDate;

/**
 * technicalScore is the only primitive component, so unlike every other numeric field it can never
 * be null.
 */
public record TechnicalSentiment(LocalDate date, Double ma7, Double ma30, Double momentum,
                                 Double roc7, Double roc30, Double volatility, Double rsi,
                                 Double drawdown, double technicalScore,
                                 Double rsiWeekly, Double rsiMonthly,
                                 String rsiDivergence,
                                 Double macdLine, Double macdSignal, Double macdHistogram,
                                 Double macdWeeklyHist, Double macdMonthlyHist,
                                 String macdCross, String macdZero,
                                 String macdState, String macdDivergence,
                                 Double adx, Double plusDi, Double minusDi,
                                 String adxRegime, String adxBias) {}
