package kairos.sentiment.composite;

/** The transparent composite breakdown for one cycle. All four components are stored. */
public record CompositeResult(
        Double news,
        Double social,
        Double technical,
        double composite,
        int articleCount,
        int windowHours
) {
}
