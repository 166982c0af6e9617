/*
 * Unchecked exception that wraps the underlying failure with a message naming the failed source.
 */
package kairos.sentiment.scrape;

public class ScrapeException extends RuntimeException {
    public ScrapeException(String message, Throwable cause) {
        super(message, cause);
    }
}
