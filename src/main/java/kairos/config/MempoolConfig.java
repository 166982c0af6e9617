package kairos.config;

/** Where the mempool is read from, the classification thresholds and the composite modifier. */
public record MempoolConfig(
        String baseUrl,
        Boolean modifierEnabled,
        double modifierMagnitude,   // subtracted from the composite on a demand_surge
        int contextWindow,          // stored snapshots needed before context is classified
        double congestionVmb,
        int congestedBlocks,
        int clearBlocks,
        double emptyVmb,
        double surgeRisePct         // relative rise across the window, e.g. 0.5 = +50%
) {
}
