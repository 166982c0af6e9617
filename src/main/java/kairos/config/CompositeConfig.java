package kairos.config;

/** Pillar weights of the composite score and the thresholds that turn it into a signal. */
public record CompositeConfig(
        double newsWeight,
        double socialWeight,
        double technicalWeight,
        double longThreshold,
        double shortThreshold
) {
}
