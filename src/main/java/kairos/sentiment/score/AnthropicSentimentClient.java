/*
 * Scores batches of articles for Bitcoin price sentiment by sending one prompt per batch to the
 * Anthropic Messages API and reading the reply back as a typed ScoreResult. score renders the
 * batch after the rubric, calls the shared SDK client, then matches the returned entries to the
 * batch's article ids and converts each to a ScoredItem. The SDK client is built on first use and
 * reused by every later call.
 */
package kairos.sentiment.score;

import com.anthropic.client.AnthropicClient;
import com.anthropic.client.okhttp.AnthropicOkHttpClient;
import com.anthropic.models.messages.MessageCreateParams;
import com.anthropic.models.messages.StructuredMessageCreateParams;
import com.anthropic.models.messages.StructuredTextBlock;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kairos.config.PipelineConfig;
import kairos.config.ScoringConfig;

/**
 * Sentiment client using the anthropic-java SDK's structured outputs ({@code outputConfig}).
 * Entries for unknown article ids are dropped and scores are clamped to [-1, 1].
 */
public class AnthropicSentimentClient implements SentimentClient {

    /** The judging rubric, prefixed to every batch request. */
    private static final String RUBRIC =
            """
            You are a Bitcoin market analyst. For each article below, assess its sentiment for
            Bitcoin's price. Return one entry per article with: id (the given id), sentiment
            (bullish|bearish|neutral), score (a number from -1.0 most bearish to +1.0 most
            bullish), reasoning (a one-sentence summary explaining WHY you assigned this score and
            relevance), and relevance (high|medium|low to Bitcoin price).
            Articles may be in any language; score in the context of Bitcoin regardless of language.
            """;

    private final PipelineConfig config;
    private final Object initLock = new Object();
    /**
     * Volatile so that a client set by one thread inside sdk() is fully visible to threads that
     * read it without taking the lock.
     */
    private volatile AnthropicClient sdk;            // created lazily on first use

    public AnthropicSentimentClient(PipelineConfig config) {
        this.config = config;
    }

    @Override
    public List<ScoredItem> score(List<ScorableItem> batch) {
        // An empty batch returns before the SDK client is built or any request is sent.
        if (batch.isEmpty()) return List.of();
        ScoringConfig scoring = config.scoring();
        // The prompt is the rubric, then each article as an id/source/title/body block separated
        // by "---", with each body cut to the configured word limit.
        String userMessage = RUBRIC + "\n\nArticles:\n" + render(batch, scoring.truncateWords());

        // outputConfig(ScoreResult.class) makes this a structured request, so the reply's text
        // blocks carry ScoreResult values instead of raw strings.
        StructuredMessageCreateParams<ScoreResult> params = MessageCreateParams.builder()
                .model(scoring.model())
                .maxTokens(4000L)
                .outputConfig(ScoreResult.class)
                .addUserMessage(userMessage)
                .build();

        // Only the first text block is used; a reply with no text block throws
        // IllegalStateException.
        ScoreResult result = sdk().messages().create(params).content().stream()
                .flatMap(block -> block.text().stream())
                .map(StructuredTextBlock<ScoreResult>::text)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No structured scoring content returned"));

        // Collectors.toMap throws IllegalStateException if two batch items share an articleId.
        Map<Long, ScorableItem> byId = batch.stream()
                .collect(Collectors.toMap(ScorableItem::articleId, item -> item));
        // Entries whose id is not in the batch are dropped, articles the model skipped are simply
        // absent, and a repeated id yields two results, so the list can be shorter or longer than
        // the batch.
        return result.items().stream()
                .filter(entry -> byId.containsKey(entry.id()))
                .map(this::toScored)
                .toList();
    }

    private ScoredItem toScored(ScoreEntry entry) {
        // Clamps to [-1, 1]: a returned 1.7 becomes 1.0 and -2.0 becomes -1.0.
        double clamped = Math.max(-1.0, Math.min(1.0, entry.score()));
        return new ScoredItem(entry.id(), Direction.from(entry.sentiment()), clamped,
                entry.reasoning(), Relevance.from(entry.relevance()));
    }

    private String render(List<ScorableItem> batch, int truncateWords) {
        return batch.stream()
                .map(item -> "id: " + item.articleId() + "\nsource: " + nullToEmpty(item.source())
                        + "\ntitle: " + nullToEmpty(item.title())
                        + "\nbody: " + truncate(item.body(), truncateWords) + "\n---")
                .collect(Collectors.joining("\n"));
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }

    /**
     * Counts words by splitting on whitespace runs; with words = 3, "a b c d" becomes "a b c",
     * while a body within the limit is returned unchanged, spacing included.
     */
    private static String truncate(String body, int words) {
        if (body == null) return "";
        String[] parts = body.split("\\s+");
        if (parts.length <= words) return body;
        return String.join(" ", List.of(parts).subList(0, words));
    }

    /**
     * Double-checked locking: the fast path reads the field once into local, and the second check
     * inside the lock stops two threads from each building a client.
     */
    private AnthropicClient sdk() {
        AnthropicClient local = sdk;
        if (local == null) {
            synchronized (initLock) {
                local = sdk;
                if (local == null) {
                    // fromEnv builds the client from environment variables, so missing credentials
                    // surface on the first non-empty batch, not at construction.
                    sdk = local = AnthropicOkHttpClient.fromEnv();
                }
            }
        }
        return local;
    }

    /** The structured result: one entry per article. */
    public record ScoreResult(List<ScoreEntry> items) {}

    /** One scored article as returned by the model. Sentiment/relevance come back as strings. */
    public record ScoreEntry(long id,
                             String sentiment,
                             double score,
                             String reasoning,
                             String relevance) {}
}
