package kairos.sentiment.composite;

import kairos.config.CompositeConfig;
import kairos.config.MempoolConfig;
import kairos.sentiment.mempool.MempoolSnapshot;

import org.springframework.stereotype.Component;

/**
 * Weighted average of the cycle's available non-null timeline scores. The score is <b>transparent</b>:
 * this is the source of every stored composite.
 *
 * <p>Null (not-yet-scored) timelines are excluded from the average AND from the weight sum, so a cycle
 * where only the technical score has run produces a valid composite from technical alone. All-null
 * yields composite = 0.
 */
@Component
public class CompositeCalculator {

    public CompositeResult compute(Double news, Double social, Double technical,
                                   int articleCount, int windowHours, CompositeConfig cfg) {
        return compute(news, social, technical, articleCount, windowHours, cfg, null, null);
    }

    /**
     * Mempool-modifier-aware overload: when the modifier is enabled, a {@code demand_surge} reading
     * subtracts the configured magnitude from the composite. Any other context leaves the score unchanged.
     */
    public CompositeResult compute(Double news, Double social, Double technical,
                                   int articleCount, int windowHours, CompositeConfig cfg,
                                   String mempoolContext, MempoolConfig mempoolCfg) {
        double weighted = 0.0;
        double weightSum = 0.0;
        if (news != null) {
            weighted += cfg.newsWeight() * news;
            weightSum += cfg.newsWeight();
        }
        if (social != null) {
            weighted += cfg.socialWeight() * social;
            weightSum += cfg.socialWeight();
        }
        if (technical != null) {
            weighted += cfg.technicalWeight() * technical;
            weightSum += cfg.technicalWeight();
        }
        double composite = weightSum == 0.0 ? 0.0 : clamp(weighted / weightSum);

        if (mempoolCfg != null && Boolean.TRUE.equals(mempoolCfg.modifierEnabled())
                && MempoolSnapshot.DEMAND_SURGE.equals(mempoolContext)) {
            composite = clamp(composite - mempoolCfg.modifierMagnitude());
        }
        return new CompositeResult(news, social, technical, round(composite), articleCount, windowHours);
    }

    private static double clamp(double x) {
        return Math.max(-1.0, Math.min(1.0, x));
    }

    private static double round(double x) {
        return Math.round(x * 1000d) / 1000d;
    }
}
