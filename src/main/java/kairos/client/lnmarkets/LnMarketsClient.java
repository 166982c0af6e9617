package kairos.client.lnmarkets;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;

/**
 * Client of the LN Markets public REST API v3: the live BTC index and funding rate from
 * {@code GET futures/ticker}, and index history from {@code GET oracle/index}.
 */
@Component
public class LnMarketsClient {

    /** Most points one history request asks for. */
    private static final int HISTORY_LIMIT = 1000;

    private final RestClient rest;

    public LnMarketsClient(@Value("${kairos.lnmarkets.base-url:https://api.lnmarkets.com/v3}") String baseUrl) {
        this.rest = RestClient.create(baseUrl);
    }

    /** One oracle index observation. */
    public record IndexPoint(Instant time, BigDecimal index) {
    }

    private record Ticker(BigDecimal index, BigDecimal fundingRate) {
    }

    /** The live BTC index. */
    public BigDecimal price() {
        return ticker().index();
    }

    public FundingRate fundingRate() {
        return new FundingRate(ticker().fundingRate());
    }

    /** The oracle index between {@code from} and {@code to}, oldest first. */
    public List<IndexPoint> indexHistory(Instant from, Instant to) {
        IndexPoint[] points = rest.get()
                .uri(uri -> uri.path("/oracle/index")
                        .queryParam("from", from.toString())
                        .queryParam("to", to.toString())
                        .queryParam("limit", HISTORY_LIMIT)
                        .build())
                .retrieve().body(IndexPoint[].class);
        return points == null ? List.of()
                : Arrays.stream(points).sorted(Comparator.comparing(IndexPoint::time)).toList();
    }

    private Ticker ticker() {
        return rest.get().uri("/futures/ticker").retrieve().body(Ticker.class);
    }
}
