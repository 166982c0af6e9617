package kairos.sentiment.score;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import kairos.config.PipelineConfig;
import kairos.config.ScoringConfig;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class AnthropicSentimentClientTest {

    /** A model answer that scores one known article out of range, and one article it was never given. */
    private static final String ANSWER = """
            {"id":"msg_1","type":"message","role":"assistant","model":"m","stop_reason":"end_turn",
             "stop_sequence":null,"usage":{"input_tokens":1,"output_tokens":1},
             "content":[{"type":"text","citations":null,"text":"{\\"items\\":[
               {\\"id\\":7,\\"sentiment\\":\\"Bearish\\",\\"score\\":-3.5,\\"reasoning\\":\\"r\\",\\"relevance\\":\\"high\\"},
               {\\"id\\":99,\\"sentiment\\":\\"bullish\\",\\"score\\":0.4,\\"reasoning\\":\\"r\\",\\"relevance\\":\\"high\\"}]}"}]}
            """.replace("\n", "");

    @Test
    void unknownIdsAreDroppedAndScoresClamped() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/v1/messages", ex -> {
            byte[] body = ANSWER.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String previous = System.getProperty("anthropic.baseUrl");
        System.setProperty("anthropic.baseUrl", "http://localhost:" + server.getAddress().getPort());
        System.setProperty("anthropic.apiKey", "test-key");
        try {
            AnthropicSentimentClient client = new AnthropicSentimentClient(new PipelineConfig(
                    null, null, null, null, null, new ScoringConfig("m", 10, 50), null));

            List<ScoredItem> scored = client.score(List.of(new ScorableItem(7, "t", "b", "wire")));

            assertThat(scored).containsExactly(new ScoredItem(7, Direction.BEARISH, -1.0, "r", Relevance.HIGH));
        } finally {
            if (previous == null) System.clearProperty("anthropic.baseUrl");
            else System.setProperty("anthropic.baseUrl", previous);
            server.stop(0);
        }
    }
}
