package kairos.sentiment.price;

import java.util.List;
import java.util.Optional;

import kairos.config.AdxConfig;

import org.springframework.stereotype.Component;

/**
 * Pure Wilder ADX computation from an OHLC series (oldest-first).
 *
 * <p>Seeds with a simple sum over the first {@code period} raw values, then applies Wilder
 * smoothing. DI/DX are computed inline as the smoothed series is built. Returns empty when fewer
 * than {@code 2*period+1} bars are provided (one bar is consumed to form the first TR/DM value,
 * plus {@code period} DX values are needed before ADX can be seeded).
 */
@Component
public class AdxCalculator {

    /**
     * Computes ADX at the end of an OHLC series (oldest first).
     *
     * <p>Algorithm:
     * <ol>
     *   <li>For each consecutive bar pair (i, i-1) compute +DM, -DM, TR (n-1 values).</li>
     *   <li>First smoothed DM/TR = simple sum of first {@code period} raw values.</li>
     *   <li>For each further raw value: smoothed = previous smoothed - (previous smoothed / period) + raw.</li>
     *   <li>+DI = 100 * smoothed+DM / smoothed TR; -DI similarly; DX = 100 * |+DI - -DI| / (+DI + -DI).</li>
     *   <li>First ADX = simple average of first {@code period} DX values; subsequent ADX Wilder-smoothed the same way.</li>
     * </ol>
     *
     * @param barsOldestFirst OHLC bars in chronological order, oldest first
     * @param cfg             ADX configuration (period + regime thresholds)
     * @return ADX result, or empty if there are fewer than {@code 2*period+1} bars
     */
    public Optional<AdxResult> compute(List<OhlcBar> barsOldestFirst, AdxConfig cfg) {
        AdxConfig c = cfg.orDefaults();
        int p = c.period();
        int n = barsOldestFirst.size();
        if (n < 2 * p + 1) return Optional.empty();

        // Step 1: raw +DM, -DM, TR arrays — one entry per consecutive bar pair (n-1 entries).
        int rawLen = n - 1;
        double[] rawPlusDM  = new double[rawLen];
        double[] rawMinusDM = new double[rawLen];
        double[] rawTR      = new double[rawLen];

        for (int i = 1; i < n; i++) {
            OhlcBar cur  = barsOldestFirst.get(i);
            OhlcBar prev = barsOldestFirst.get(i - 1);

            double upMove   = cur.high() - prev.high();
            double downMove = prev.low() - cur.low();

            rawPlusDM[i - 1]  = (upMove > downMove && upMove > 0)  ? upMove   : 0.0;
            rawMinusDM[i - 1] = (downMove > upMove && downMove > 0) ? downMove : 0.0;
            rawTR[i - 1]      = Math.max(cur.high() - cur.low(),
                                         Math.max(Math.abs(cur.high() - prev.close()),
                                                  Math.abs(cur.low()  - prev.close())));
        }

        // Step 2: seed smoothed values from the first `period` raw values.
        double smPlusDM = 0, smMinusDM = 0, smTR = 0;
        for (int j = 0; j < p; j++) {
            smPlusDM  += rawPlusDM[j];
            smMinusDM += rawMinusDM[j];
            smTR      += rawTR[j];
        }

        // We'll collect DX values as we walk forward.  The first DX can be computed immediately
        // from the seed values; subsequent DX values are accumulated after each Wilder update.
        // Total DX series length = n - p  (from index p-1 onwards in rawTR coordinates).
        int dxLen = n - p;
        double[] dx = new double[dxLen];

        // Seed DX
        dx[0] = computeDx(smPlusDM, smMinusDM, smTR);

        // Track last +DI / -DI for result.
        double lastPlusDi  = computePlusDi(smPlusDM,  smTR);
        double lastMinusDi = computeMinusDi(smMinusDM, smTR);

        // Step 3: Wilder smoothing for remaining raw values.
        for (int k = 1; k < dxLen; k++) {
            int rawIdx = (p - 1) + k;                         // index into rawPlusDM/rawTR
            smPlusDM  = smPlusDM  - smPlusDM  / p + rawPlusDM[rawIdx];
            smMinusDM = smMinusDM - smMinusDM / p + rawMinusDM[rawIdx];
            smTR      = smTR      - smTR      / p + rawTR[rawIdx];
            dx[k]     = computeDx(smPlusDM, smMinusDM, smTR);
            lastPlusDi  = computePlusDi(smPlusDM,  smTR);
            lastMinusDi = computeMinusDi(smMinusDM, smTR);
        }

        // Step 4: ADX = Wilder-smooth the DX series (seed = simple mean of first `period` DX values).
        double adx = 0;
        for (int k = 0; k < p; k++) adx += dx[k];
        adx /= p;

        for (int k = p; k < dxLen; k++) {
            adx = (adx * (p - 1) + dx[k]) / p;
        }

        double adxR     = round2(adx);
        double plusDiR  = round2(lastPlusDi);
        double minusDiR = round2(lastMinusDi);

        String regime = adxR > c.trendingThreshold().doubleValue() ? "trending"
                      : adxR < c.rangingThreshold().doubleValue()  ? "ranging"
                      :                                               "transitional";

        String bias = plusDiR > minusDiR ? "bullish"
                    : minusDiR > plusDiR ? "bearish"
                    :                       "neutral";

        return Optional.of(new AdxResult(adxR, plusDiR, minusDiR, regime, bias));
    }

    private static double computePlusDi(double smPlusDM, double smTR) {
        return smTR == 0 ? 0.0 : 100.0 * smPlusDM / smTR;
    }

    private static double computeMinusDi(double smMinusDM, double smTR) {
        return smTR == 0 ? 0.0 : 100.0 * smMinusDM / smTR;
    }

    private static double computeDx(double smPlusDM, double smMinusDM, double smTR) {
        double plusDi  = computePlusDi(smPlusDM, smTR);
        double minusDi = computeMinusDi(smMinusDM, smTR);
        double sum = plusDi + minusDi;
        return sum == 0 ? 0.0 : 100.0 * Math.abs(plusDi - minusDi) / sum;
    }

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
