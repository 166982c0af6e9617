package kairos.sentiment.score;

/** An unscored article handed to the sentiment client. */
public record ScorableItem(long articleId, String title, String body, String source) {}
