package kairos.sentiment.scrape;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.io.Reader;
import java.net.URI;
import java.time.Instant;
import java.util.List;

import kairos.config.SourcesConfig;

import org.jsoup.Jsoup;
import org.springframework.stereotype.Component;

/**
 * Scrapes an RSS/Atom feed with Rome into Articles. The parsing core ({@link #parse}) takes a Reader,
 * so it can be used without hitting the network; {@link #scrape} just adds an XmlReader over a
 * live URL.
 */
@Component
public class RssScraper {

    /** Fetch the source's feed URL and parse it into Articles. */
    public List<Article> scrape(SourcesConfig.RssSource source) {
        try (XmlReader reader = new XmlReader(URI.create(source.url()).toURL())) {
            return parse(source.name(), reader);
        } catch (Exception e) {
            // Every failure, from a malformed URL to a network or parse error, leaves as a
            // ScrapeException naming the source.
            throw new ScrapeException("RSS scrape failed for " + source.name(), e);
        }
    }

    /** Parse raw feed XML from a reader; an entry without a link is left out, as articles are stored by URL. */
    public List<Article> parse(String source, Reader reader) {
        try {
            // Malformed feed XML makes Rome throw, which surfaces below as ScrapeException.
            SyndFeed feed = new SyndFeedInput().build(reader);
            return feed.getEntries().stream().filter(e -> e.getLink() != null).map(e -> toArticle(source, e)).toList();
        } catch (Exception e) {
            throw new ScrapeException("RSS parse failed for " + source, e);
        }
    }

    private Article toArticle(String source, SyndEntry entry) {
        String body = bodyOf(entry);
        // A missing published date stays null rather than failing the whole feed.
        Instant published = entry.getPublishedDate() != null ? entry.getPublishedDate().toInstant() : null;
        return new Article(entry.getLink(), entry.getTitle(), body, source, published);
    }

    private String bodyOf(SyndEntry entry) {
        String raw = null;
        // Description wins over contents; of the contents only the first is used, and an entry
        // with neither gets a null body.
        if (entry.getDescription() != null) {
            raw = entry.getDescription().getValue();
        } else if (!entry.getContents().isEmpty()) {
            raw = entry.getContents().get(0).getValue();
        }
        // RSS body is frequently HTML; strip tags to plain text.
        return raw == null ? null : Jsoup.parse(raw).text();
    }
}
