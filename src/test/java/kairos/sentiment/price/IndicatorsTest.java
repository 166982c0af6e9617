/*
 * Tests AdxCalculator and TechnicalSentimentCalculator on made-up series: how many bars ADX needs
 * before it gives a result, trending versus ranging, the RSI extremes, and a bullish MACD cross.
 */
package kairos.sentiment.price;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import kairos.config.AdxConfig;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class IndicatorsTest {

    private static final LocalDate DAY = LocalDate.parse("2026-06-01");
    private final AdxCalculator adx = new AdxCalculator();
    private final TechnicalSentimentCalculator technical = new TechnicalSentimentCalculator();

    /**
     * A trending series closes 100, 102, 104 and so on; otherwise closes alternate between 101 and
     * 99. Each bar's high and low are close ±1.
     */
    private static List<OhlcBar> bars(int n, boolean trending) {
        return IntStream.range(0, n).mapToObj(i -> {
            double close = trending ? 100 + 2 * i : 100 + (i % 2 == 0 ? 1 : -1);
            return new OhlcBar(close + 1, close - 1, close);
        }).toList();
    }

    @Test
    void adxNeedsTwicePeriodPlusOneBars() {
        AdxConfig cfg = AdxConfig.defaults();
        // 28 bars give nothing and 29 give a result, which matches 2 × 14 + 1 for a period of 14.
        assertThat(adx.compute(bars(28, true), cfg)).isEmpty();
        assertThat(adx.compute(bars(29, true), cfg)).isPresent();
    }

    @Test
    void adxTellsTrendingFromRanging() {
        AdxResult up = adx.compute(bars(40, true), AdxConfig.defaults()).orElseThrow();
        AdxResult flat = adx.compute(bars(40, false), AdxConfig.defaults()).orElseThrow();

        // A steady rise of 2 per bar should be trending and bullish; the zigzag goes nowhere and
        // should be ranging.
        assertThat(up.regime()).isEqualTo("trending");
        assertThat(up.bias()).isEqualTo("bullish");
        assertThat(flat.regime()).isEqualTo("ranging");
    }

    @Test
    void rsiIsHundredOnAllGainsAndZeroOnAllLosses() {
        // Twenty closes rising by 1 each have no losses, so RSI is 100; the reversed list has no
        // gains, so RSI is 0.
        List<Double> rising = IntStream.range(0, 20).mapToObj(i -> 100.0 + i).toList();
        List<Double> falling = rising.reversed();

        assertThat(technical.compute(DAY, rising).rsi()).isEqualTo(100.0);
        assertThat(technical.compute(DAY, falling).rsi()).isEqualTo(0.0);
    }

    @Test
    void macdCrossesBullishWhenTheHistogramTurnsPositive() {
        List<Double> closes = new ArrayList<>();
        // Sixty closes falling by 1 each keep the MACD histogram from turning positive, so no
        // cross is reported.
        for (int i = 0; i < 60; i++) closes.add(200.0 - i);
        assertThat(technical.compute(DAY, closes).macdCross()).isEqualTo("none");

        // A jump of 4 on the last bar turns the histogram positive, which is reported as a bullish
        // cross on that bar.
        closes.add(closes.getLast() + 4);
        TechnicalSentiment crossed = technical.compute(DAY, closes);

        assertThat(crossed.macdCross()).isEqualTo("bullish");
        assertThat(crossed.macdHistogram()).isPositive();
    }
}
