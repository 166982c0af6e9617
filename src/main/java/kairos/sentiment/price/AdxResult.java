/*
 * Immutable holder for an ADX value, both DI values, regime and bias labels.
 */
package kairos.sentiment.price;

public record AdxResult(Double adx, Double plusDi, Double minusDi, String regime, String bias) {}
