package kairos.sentiment.mempool;

import java.math.BigDecimal;
import java.util.List;

import kairos.config.MempoolConfig;

import org.springframework.stereotype.Component;

/**
 * Pure classification — no I/O. Congestion answers "is the queue busy?" (congested, clear or normal);
 * context answers "is the market acting or resting?" (demand_surge, apathy or normal).
 *
 * <p>Context needs enough history to compare against, so until the window fills it stays
 * {@link MempoolSnapshot#NORMAL} rather than guessing. Congestion needs no history and applies immediately.
 */
@Component
public class MempoolClassifier {

    /** Congestion from the near-term queue, per the configured thresholds. */
    public String congestion(BigDecimal sizeVmb, Integer projectedBlocks, MempoolConfig cfg) {
        double size = sizeVmb == null ? 0.0 : sizeVmb.doubleValue();
        int blocks = projectedBlocks == null ? 0 : projectedBlocks;
        // Congested needs both a large queue and a long projected block count, and it is checked
        // first, so it wins over clear. A null size reads as 0, so it can only be congested if the
        // threshold is 0 or less.
        if (size >= cfg.congestionVmb() && blocks >= cfg.congestedBlocks()) {
            return MempoolSnapshot.CONGESTED;
        }
        if (blocks <= cfg.clearBlocks()) {
            return MempoolSnapshot.CLEAR;
        }
        return MempoolSnapshot.NORMAL;
    }

    /**
     * Context from relative growth across the trailing window, per the configured thresholds.
     * {@code recentDescending} is the stored history newest-first; the current reading is passed separately.
     */
    public String context(BigDecimal sizeVmb, Integer feeNextBlock,
                          List<MempoolSnapshot> recentDescending, MempoolConfig cfg) {
        double size = sizeVmb == null ? 0.0 : sizeVmb.doubleValue();
        // A null fee reads as 0, which can never count as a rise.
        double fee = feeNextBlock == null ? 0.0 : feeNextBlock;

        // Cold start: not enough history to call a surge or a lull.
        if (recentDescending == null || recentDescending.size() < cfg.contextWindow()) {
            return MempoolSnapshot.NORMAL;
        }

        // Indifference: the mempool stays under the empty threshold now and across the whole trailing window.
        boolean allEmpty = size < cfg.emptyVmb()
                && recentDescending.stream().allMatch(s -> nz(s.sizeVmb()) < cfg.emptyVmb());
        if (allEmpty) {
            return MempoolSnapshot.APATHY;
        }

        // The list is newest-first, so the last entry is the oldest. The whole list is used here,
        // even if it is longer than the context window.
        MempoolSnapshot oldest = recentDescending.get(recentDescending.size() - 1);
        double baseSize = nz(oldest.sizeVmb());
        double baseFee = oldest.feeNextBlock() == null ? 0.0 : oldest.feeNextBlock();

        // A zero base is skipped to avoid dividing by zero. The rise is a fraction: a base of 100
        // and a current 130 gives 0.30.
        boolean sizeRose = baseSize > 0 && (size - baseSize) / baseSize >= cfg.surgeRisePct();
        boolean feeRose = baseFee > 0 && (fee - baseFee) / baseFee >= cfg.surgeRisePct();

        // Surge needs both the queue and its next-block fee rising.
        if (sizeRose && feeRose) {
            return MempoolSnapshot.DEMAND_SURGE;
        }
        return MempoolSnapshot.NORMAL;
    }

    private static double nz(BigDecimal v) {
        return v == null ? 0.0 : v.doubleValue();
    }
}
