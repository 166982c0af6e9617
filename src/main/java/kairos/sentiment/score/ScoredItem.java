package kairos.sentiment.score;

/** The sentiment client's judgment of one article: typed direction, clamped score, and reasoning. */
public record ScoredItem(long articleId,
                         Direction direction,
                         double score,
                         String reasoning,
                         Relevance relevance) {}
