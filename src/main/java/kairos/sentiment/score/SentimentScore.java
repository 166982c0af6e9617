package kairos.sentiment.score;

import java.time.Instant;

/** A persisted sentiment_scores row — a judgment of one article. */
public record SentimentScore(long id,
                             long articleId,
                             String sentiment,
                             double score,
                             String reasoning,
                             String relevance,
                             Instant scoredAt) {}
