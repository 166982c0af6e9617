package kairos.sentiment.signal;

/** A generated signal plus its confidence and the composite score that produced it. */
public record SignalResult(Signal signal, String reason, double confidence, double composite) {}
