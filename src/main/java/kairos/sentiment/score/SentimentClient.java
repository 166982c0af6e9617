package kairos.sentiment.score;

import java.util.List;

/**
 * LLM abstraction for sentiment scoring.
 */
public interface SentimentClient {

    /** Score a batch of articles. May return fewer ScoredItems than inputs. */
    List<ScoredItem> score(List<ScorableItem> batch);
}
