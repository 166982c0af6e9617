/*
 * Builds one day's technical sentiment record from a close series. The indicators are moving
 * averages, rate of change, return volatility, Wilder RSI, drawdown from the series maximum, MACD
 * signals and ADX, with the ADX work passed to AdxCalculator. The full compute overload resamples
 * dated closes to the last close of each ISO week and each calendar month, computes RSI and MACD
 * on those, turns OHLC bars into ADX, then hands everything to build. build derives the daily
 * indicators and averages whichever normalized components exist into a score clamped to [-1, 1].
 * An indicator that lacks enough data is null and is left out of the score.
 */
package kairos.sentiment.price;

import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kairos.config.AdxConfig;
import kairos.config.MacdConfig;
import kairos.config.RsiConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TechnicalSentimentCalculator {

  private final AdxCalculator adxCalculator;

  @Autowired
  public TechnicalSentimentCalculator(AdxCalculator adxCalculator) {
    this.adxCalculator = adxCalculator;
  }

  /** Creates its own default ADX calculator. */
  TechnicalSentimentCalculator() {
    this.adxCalculator = new AdxCalculator();
  }

  public TechnicalSentiment compute(LocalDate date, List<Double> closes) {
    // This path has no dated series, so weekly and monthly RSI, weekly and monthly MACD, and all
    // ADX fields come out null. The macdNorm vote then uses only the daily horizon.
    return build(date, closes, null, null, null, null, RsiConfig.defaults(),
        MacdConfig.defaults(), Optional.empty());
  }

  /** Close-only overload: no OHLC bars are passed for ADX. MACD config still applies. */
  public TechnicalSentiment compute(LocalDate date, List<DatedClose> series, RsiConfig cfg, MacdConfig macdCfg) {
    return compute(date, series, cfg, macdCfg, List.of(), AdxConfig.defaults());
  }

  /** Full overload: ADX from OHLC bars. */
  public TechnicalSentiment compute(LocalDate date, List<DatedClose> series, RsiConfig cfg, MacdConfig macdCfg,
                                    List<DatedOhlc> ohlcSeries, AdxConfig adxCfg) {
    RsiConfig rsi = cfg.orDefaults();
    MacdConfig macd = macdCfg.orDefaults();
    // The resampling only merges neighbouring entries that share a key, so the series must be
    // sorted by date. Out-of-order dates would create extra weekly or monthly buckets.
    List<Double> weeklyCloses = lastClosePerWeek(series);
    List<Double> monthlyCloses = lastClosePerMonth(series);
    Double rsiWeekly = rsi(weeklyCloses, rsi.period());
    Double rsiMonthly = rsi(monthlyCloses, rsi.period());
    Macd wk = macdOf(weeklyCloses, macd);
    Macd mo = macdOf(monthlyCloses, macd);
    // From here on, build works by position only: the dates are dropped, and the last element is
    // treated as the current close.
    List<Double> closes = series.stream().map(DatedClose::close).toList();
    List<OhlcBar> bars = ohlcSeries.stream()
        .map(o -> new OhlcBar(o.high(), o.low(), o.close())).toList();
    Optional<AdxResult> adxResult = adxCalculator.compute(bars, adxCfg);
    return build(date, closes, rsiWeekly, rsiMonthly, wk, mo, rsi, macd, adxResult);
  }

  private TechnicalSentiment build(LocalDate date, List<Double> closes,
                                    Double rsiWeekly, Double rsiMonthly,
                                    Macd wk, Macd mo, RsiConfig cfg, MacdConfig macdCfg,
                                    Optional<AdxResult> adxResult) {
    int n = closes.size();
    // On an empty series, lastClose falls back to 0.0, but drawdownScore returns null before using
    // it, so the fallback never reaches the output.
    double lastClose = n == 0 ? 0.0 : closes.get(n - 1);

    Double ma7 = average(closes, 7);
    Double ma30 = average(closes, 30);
    // The 7-day average is compared with the 30-day average and scaled by 10 before tanh. Example:
    // ma7 105 and ma30 100 give 0.05 × 10 = 0.5, and tanh gives about 0.462. Unlike most
    // components, this value is not rounded.
    Double momentum = (ma7 == null || ma30 == null || ma30 == 0)
        ? null : tanh(((ma7 - ma30) / ma30) * 10.0);
    Double roc7 = roc(closes, 7);
    Double roc30 = roc(closes, 30);
    Double volatility = volatilityScore(closes, 14);
    Double rsiRaw = rsi(closes, cfg.period());
    // This maps RSI 0..100 onto -1..1. Example: RSI 70 gives (70 − 50) / 50 = 0.4, and RSI 50
    // gives 0.
    Double rsiNorm = rsiRaw == null ? null : clamp((rsiRaw - 50.0) / 50.0);
    Double drawdownNorm = drawdownScore(closes, lastClose);
    String divergence = divergence(closes, cfg);
    Macd daily = macdOf(closes, macdCfg);
    String macdCross = macdCross(daily);
    String macdZero = macdZero(daily);
    String macdState = macdState(daily);
    String macdDivergence = macdDivergence(closes, macdCfg);
    Double macdNorm = macdNorm(daily, wk, mo, macdCfg);

    Double adx = adxResult.map(AdxResult::adx).orElse(null);
    Double plusDi = adxResult.map(AdxResult::plusDi).orElse(null);
    Double minusDi = adxResult.map(AdxResult::minusDi).orElse(null);
    String adxRegime = adxResult.map(AdxResult::regime).orElse(null);
    String adxBias = adxResult.map(AdxResult::bias).orElse(null);

    // ADX values are stored but not scored. The score is the mean of only the non-null values
    // among the seven components. Example: momentum 0.5 and rsiNorm 0.4, with the rest null, give
    // 0.45. With none present, the score is 0.0.
    double score = averagePresent(momentum, roc7, roc30, volatility, rsiNorm, drawdownNorm, macdNorm);

    return new TechnicalSentiment(date, ma7, ma30, momentum, roc7, roc30, volatility,
        rsiRaw, drawdownNorm, round(score), rsiWeekly, rsiMonthly, divergence,
        daily == null ? null : daily.line(), daily == null ? null : daily.signal(),
        daily == null ? null : daily.histogram(),
        wk == null ? null : wk.histogram(), mo == null ? null : mo.histogram(),
        macdCross, macdZero, macdState, macdDivergence,
        adx, plusDi, minusDi, adxRegime, adxBias);
  }

  /**
   * Simple mean of the last window closes, rounded to four decimals. It needs at least window
   * closes.
   */
  private Double average(List<Double> closes, int window) {
    if (closes.size() < window) return null;
    double sum = 0;
    for (int i = closes.size() - window; i < closes.size(); i++) sum += closes.get(i);
    return round(sum / window);
  }

  /**
   * Needs window + 1 closes, because it compares the last close with the one window bars earlier.
   * Example: a 10% rise gives tanh(0.1 × 3), about 0.2913. A zero earlier close yields null
   * instead of dividing by zero.
   */
  private Double roc(List<Double> closes, int window) {
    if (closes.size() <= window) return null;
    double lastClose = closes.get(closes.size() - 1);
    double past = closes.get(closes.size() - 1 - window);
    if (past == 0.0) return null;
    return round(tanh(((lastClose - past) / past) * 3.0));
  }

  /**
   * Uses the last window daily returns, which needs window + 1 closes, and skips any return whose
   * prior close is zero. The spread is the population standard deviation. A std of 0.02 scores 0
   * and a std of 0.04 gives −tanh(0.6), about −0.537. Calmer series score positive, up to about
   * +0.537 for zero spread.
   */
  private Double volatilityScore(List<Double> closes, int window) {
    if (closes.size() < window + 1) return null;
    List<Double> returns = new ArrayList<>();
    for (int i = closes.size() - window; i < closes.size(); i++) {
      double prev = closes.get(i - 1);
      if (prev != 0.0) returns.add((closes.get(i) - prev) / prev);
    }
    double mean = returns.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
    double var = returns.stream().mapToDouble(r -> (r - mean) * (r - mean)).average().orElse(0.0);
    double std = Math.sqrt(var);
    return round(-tanh((std - 0.02) * 30.0));
  }

  /** Latest Wilder RSI value, or null when insufficient data. */
  private Double rsi(List<Double> closes, int period) {
    Double[] series = rsiSeries(closes, period);
    // The last slot is always filled, because the series requires at least period + 1 closes, so
    // the last index is at least period.
    return series == null ? null : series[series.length - 1];
  }

  /**
   * Per-bar Wilder RSI aligned to closes (null where undefined): seed at bar period over the
   * first period changes, then avgGain=(avgGain*(p-1)+gain)/p and avgLoss likewise.
   */
  private Double[] rsiSeries(List<Double> closes, int period) {
    // Indices below period stay null. In the seed loop a zero change counts as a gain but adds
    // nothing, so it does not bias either average.
    if (closes == null || closes.size() < period + 1) return null;
    Double[] out = new Double[closes.size()];
    double avgGain = 0, avgLoss = 0;
    for (int i = 1; i <= period; i++) {
      double change = closes.get(i) - closes.get(i - 1);
      if (change >= 0) avgGain += change; else avgLoss -= change;
    }
    avgGain /= period;
    avgLoss /= period;
    out[period] = rsiFrom(avgGain, avgLoss);
    for (int i = period + 1; i < closes.size(); i++) {
      double change = closes.get(i) - closes.get(i - 1);
      double gain = change > 0 ? change : 0;
      double loss = change < 0 ? -change : 0;
      avgGain = (avgGain * (period - 1) + gain) / period;
      avgLoss = (avgLoss * (period - 1) + loss) / period;
      out[i] = rsiFrom(avgGain, avgLoss);
    }
    return out;
  }

  private static Double rsiFrom(double avgGain, double avgLoss) {
    // A flat window gives the neutral 50, and gains with no losses give 100. Example: avgGain 2
    // and avgLoss 1 give RS 2, so RSI is 100 − 100/3 = 66.67 after two-decimal rounding.
    if (avgLoss == 0) return avgGain == 0 ? 50.0 : 100.0;
    if (avgGain == 0) return 0.0; // all losses: RS=0 → RSI=0
    double rs = avgGain / avgLoss;
    return round2(100.0 - 100.0 / (1.0 + rs));
  }

  private List<Double> lastClosePerWeek(List<DatedClose> series) {
    List<Double> out = new ArrayList<>();
    long prevKey = Long.MIN_VALUE;
    for (DatedClose dc : series) {
      // Uses the ISO week-based year, not the calendar year. Days at a year boundary that fall in
      // the same ISO week therefore share one key and one bucket.
      long key = (long) dc.date().get(IsoFields.WEEK_BASED_YEAR) * 100 + dc.date().get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
      appendPeriodClose(out, key, prevKey, dc.close());
      prevKey = key;
    }
    return out;
  }

  private List<Double> lastClosePerMonth(List<DatedClose> series) {
    List<Double> out = new ArrayList<>();
    long prevKey = Long.MIN_VALUE;
    for (DatedClose dc : series) {
      long key = (long) dc.date().getYear() * 100 + dc.date().getMonthValue();
      appendPeriodClose(out, key, prevKey, dc.close());
      prevKey = key;
    }
    return out;
  }

  private static void appendPeriodClose(List<Double> out, long key, long prevKey, double close) {
    // Within a run of equal keys, each later close overwrites the previous one, so every bucket
    // ends holding the last close of its period.
    if (key == prevKey && !out.isEmpty()) out.set(out.size() - 1, close);
    else out.add(close);
  }

  /**
   * Regular mean-reversion divergence over the last `divergenceLookback` closes.
   * Null when RSI is undefined or data insufficient — never fabricated.
   */
  private String divergence(List<Double> closes, RsiConfig cfg) {
    int lookback = cfg.divergenceLookback();
    Double[] rsi = rsiSeries(closes, cfg.period());
    int n = closes.size();
    // A lookback below 4 is rejected so that each half of the window holds at least two bars.
    if (rsi == null || n < lookback || lookback < 4) return null;
    // Require fully-known RSI across the look-back window (fail-safe-to-null rule):
    // bars in the slice may be null when the slice begins before the first defined
    // RSI bar (index period). Decline rather than coerce null→0.
    int start = n - lookback;
    for (int i = start; i < n; i++) if (rsi[i] == null) return null;
    // The window is split into two halves, and the extremes of each half are compared. Example: n
    // 20 and lookback 10 give the halves [10, 15) and [15, 20). Bearish is checked first, so it
    // wins when both patterns appear.
    int mid = start + lookback / 2;
    int hi1 = argExtreme(closes, start, mid, true), hi2 = argExtreme(closes, mid, n, true);
    if (closes.get(hi2) > closes.get(hi1) && rsi[hi2] < rsi[hi1]) return "bearish";
    int lo1 = argExtreme(closes, start, mid, false), lo2 = argExtreme(closes, mid, n, false);
    if (closes.get(lo2) < closes.get(lo1) && rsi[lo2] > rsi[lo1]) return "bullish";
    return "none";
  }

  /**
   * The comparison is strict, so ties keep the earliest index. The range is half-open, [from, to).
   */
  private static int argExtreme(List<Double> closes, int from, int to, boolean max) {
    int best = from;
    for (int i = from + 1; i < to; i++)
      if ((max && closes.get(i) > closes.get(best)) || (!max && closes.get(i) < closes.get(best))) best = i;
    return best;
  }

  // --- MACD ---

  private record Macd(double line, double signal, double histogram, double prevHistogram) {}

  /**
   * The seed is the simple mean of the first period values, placed at index period − 1, and
   * earlier slots stay null. After that, alpha is 2 / (period + 1), for example 2 / 13 ≈ 0.1538
   * for period 12.
   */
  private static Double[] ema(List<Double> values, int period) {
    int n = values.size();
    if (n < period) return null;
    Double[] out = new Double[n];
    double seed = 0;
    for (int i = 0; i < period; i++) seed += values.get(i);
    seed /= period;
    out[period - 1] = seed;
    double alpha = 2.0 / (period + 1);
    double prev = seed;
    for (int i = period; i < n; i++) {
      prev = prev + alpha * (values.get(i) - prev);
      out[i] = prev;
    }
    return out;
  }

  /**
   * Per-bar MACD line (fast EMA − slow EMA), aligned to closes (null where undefined).
   * Null when not enough data is available.
   */
  private static Double[] macdLineSeries(List<Double> closes, MacdConfig cfg) {
    Double[] emaFast = ema(closes, cfg.fastPeriod());
    Double[] emaSlow = ema(closes, cfg.slowPeriod());
    if (emaFast == null || emaSlow == null) return null;
    Double[] line = new Double[closes.size()];
    for (int i = 0; i < closes.size(); i++) {
      // The line is only defined where both EMAs exist, from index max(fast, slow) − 1 onward.
      if (emaFast[i] != null && emaSlow[i] != null) line[i] = emaFast[i] - emaSlow[i];
    }
    return line;
  }

  /** MACD of a close series with the configured periods (latest values). Null when unavailable. */
  private static Macd macdOf(List<Double> closes, MacdConfig cfg) {
    Double[] lineAligned = macdLineSeries(closes, cfg);
    if (lineAligned == null) return null;
    List<Double> line = new ArrayList<>();
    // Nulls are removed so the signal EMA runs over the contiguous defined MACD values. With
    // 12/26/9 periods, the first signal value needs 26 + 9 − 1 = 34 closes.
    for (Double v : lineAligned) if (v != null) line.add(v);
    Double[] sig = ema(line, cfg.signalPeriod());
    if (sig == null) return null;
    int last = line.size() - 1;
    int prev = -1;
    // Finds the latest earlier bar with a defined signal. If there is none, the previous histogram
    // is set equal to the current one, so macdCross reports none.
    for (int k = last - 1; k >= 0; k--) {
      if (sig[k] != null) { prev = k; break; }
    }
    double lineL = line.get(last), sigL = sig[last];
    double histL = lineL - sigL;
    double histPrev = prev >= 0 ? line.get(prev) - sig[prev] : histL;
    // All values are rounded to two decimals before the cross, zero-line and state checks. A
    // histogram smaller than 0.005 in magnitude therefore reads as 0, and macdState returns none.
    return new Macd(round2(lineL), round2(sigL), round2(histL), round2(histPrev));
  }

  private static String macdCross(Macd m) {
    if (m == null) return null;
    if (m.prevHistogram() <= 0 && m.histogram() > 0) return "bullish";
    if (m.prevHistogram() >= 0 && m.histogram() < 0) return "bearish";
    return "none";
  }

  private static String macdZero(Macd m) {
    return m == null ? null : (m.line() >= 0 ? "above" : "below");
  }

  private static String macdState(Macd m) {
    if (m == null) return null;
    if (m.histogram() == 0) return "none";
    // A positive histogram under a negative line counts as an early bullish reversal, and under a
    // line of zero or above it counts as continuation. The bearish cases mirror this.
    if (m.histogram() > 0) return m.line() < 0 ? "early_reversal_bull" : "continuation_bull";
    return m.line() > 0 ? "early_reversal_bear" : "continuation_bear";
  }

  /**
   * Regular divergence on the MACD line vs closes over the last `divergenceLookback` bars.
   * Same extremes logic as RSI divergence but compares the MACD line.
   */
  private String macdDivergence(List<Double> closes, MacdConfig cfg) {
    int lookback = cfg.divergenceLookback();
    Double[] line = macdLineSeries(closes, cfg);
    int n = closes.size();
    if (line == null || n < lookback || lookback < 4) return null;
    int start = n - lookback;
    // Every bar in the window must have a defined MACD line, or the result is null. This mirrors
    // the RSI rule.
    for (int i = start; i < n; i++) if (line[i] == null) return null;
    int mid = start + lookback / 2;
    int hi1 = argExtreme(closes, start, mid, true), hi2 = argExtreme(closes, mid, n, true);
    if (closes.get(hi2) > closes.get(hi1) && line[hi2] < line[hi1]) return "bearish";
    int lo1 = argExtreme(closes, start, mid, false), lo2 = argExtreme(closes, mid, n, false);
    if (closes.get(lo2) < closes.get(lo1) && line[lo2] > line[lo1]) return "bullish";
    return "none";
  }

  /**
   * Each present horizon votes sign(histogram) × context weight × timeframe weight. The vote is
   * divided by the largest possible total, which uses the early-reversal weight. Example with all
   * weights 1 except continuation 0.5: daily continuation bull (+0.5), weekly early bear (−1) and
   * monthly null give −0.5 / 2 = −0.25. A zero histogram adds nothing to the vote but still counts
   * toward the maximum.
   */
  private static Double macdNorm(Macd daily, Macd wk, Macd mo, MacdConfig cfg) {
    Macd[] horizons = {daily, wk, mo};
    double[] tf = {cfg.dailyWeight(), cfg.weeklyWeight(), cfg.monthlyWeight()};
    double sumVote = 0, sumMax = 0;
    boolean any = false;
    for (int i = 0; i < horizons.length; i++) {
      Macd m = horizons[i];
      if (m == null) continue;
      any = true;
      double dir = Math.signum(m.histogram());
      boolean early = (m.histogram() > 0 && m.line() < 0) || (m.histogram() < 0 && m.line() > 0);
      double ctx = early ? cfg.earlyReversalWeight() : cfg.continuationWeight();
      sumVote += dir * ctx * tf[i];
      sumMax += cfg.earlyReversalWeight() * tf[i];
    }
    if (!any || sumMax == 0) return null;
    // The clamp matters because a continuation weight larger than the early-reversal weight could
    // push the ratio past ±1.
    return round(clamp(sumVote / sumMax));
  }

  private Double drawdownScore(List<Double> closes, double lastClose) {
    if (closes.isEmpty()) return null;
    // The peak is the highest close in the given series, not a value kept anywhere else. Example:
    // peak 100 and last 80 give a drawdown of −0.2, so the score is 1 − 0.8 = 0.2. A last close at
    // the peak scores 1, and a drawdown of 50% or more clamps to −1.
    double ath = closes.stream().mapToDouble(Double::doubleValue).max().orElse(lastClose);
    if (ath == 0.0) return null;
    double drawdown = (lastClose - ath) / ath;
    return round(clamp(1.0 + drawdown * 4.0));
  }

  private double averagePresent(Double... components) {
    double sum = 0; int count = 0;
    for (Double c : components) if (c != null) { sum += c; count++; }
    return count == 0 ? 0.0 : clamp(sum / count);
  }

  private static double tanh(double x) { return Math.tanh(x); }

  private static double clamp(double x) { return Math.max(-1.0, Math.min(1.0, x)); }

  /**
   * Rounds to four decimals with Math.round, so halves go toward positive infinity.
   */
  private static double round(double x) { return Math.round(x * 10000.0) / 10000.0; }

  private static double round2(double x) { return Math.round(x * 100.0) / 100.0; }
}
