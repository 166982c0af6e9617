package kairos.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** The pipeline's settings, bound from {@code kairos.pipeline} in application.yml. */
@ConfigurationProperties(prefix = "kairos.pipeline")
public record PipelineConfig(
        CompositeConfig composite,
        MempoolConfig mempool,
        AdxConfig adx,
        RsiConfig rsi,
        MacdConfig macd,
        ScoringConfig scoring,
        SourcesConfig sources
) {
}
