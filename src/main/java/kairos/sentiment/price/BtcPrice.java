/*
 * Immutable pairing of a USD price, kept as BigDecimal, with its instant.
 */
package kairos.sentiment.price;

import java.math.BigDecimal;
import java.time.Instant;

public record BtcPrice(BigDecimal priceUsd, Instant at) {}
