package kairos.config;

/** The model that scores articles, how many go in one request, and how much of each body is sent. */
public record ScoringConfig(String model, int batchSize, int truncateWords) {
}
