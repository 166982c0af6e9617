/*
 * Registers the Anthropic-backed SentimentClient as a Spring bean, built from the injected
 * PipelineConfig.
 */
package kairos.sentiment.score;

import kairos.config.PipelineConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Supplies the real (live-API) {@link SentimentClient}. */
@Configuration
public class SentimentScoringConfig {

    @Bean
    SentimentClient sentimentClient(PipelineConfig config) {
        return new AnthropicSentimentClient(config);
    }
}
