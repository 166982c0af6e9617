/*
 * Turns a configured HTML source into Article records in two steps: fetch the index page and
 * collect the article links matched by the link selector, then fetch each linked page and pull
 * title, body and date out with the source's selectors. extract works on an HTML string, so the
 * same parsing runs against fetched pages and fixed input alike. Dates are read from an attribute
 * or from element text and must be ISO-8601 instants; otherwise they are null.
 */
package kairos.sentiment.scrape;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kairos.config.SourcesConfig;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.stereotype.Component;

/**
 * Extracts Articles from two-step HTML sites (Jsoup): collect article links from an index page,
 * then visit each and extract title/body/date from the configured selectors. Date falls back to
 * null.
 */
@Component
public class HtmlScraper {

    public List<Article> scrape(SourcesConfig.HtmlSource source) {
        try {
            Document index = Jsoup.connect(source.url()).get();
            // absUrl resolves relative hrefs against the index URL and yields an empty string when
            // it cannot, so those links are filtered out and duplicates are fetched once.
            List<String> links = index.select(source.articleLinkSelector()).stream()
                    .map(a -> a.absUrl("href"))
                    .filter(u -> !u.isBlank()).distinct().toList();
            List<Article> articles = new ArrayList<>();
            for (String link : links) {
                // Any failure on one article page drops just that article; the rest are still
                // returned.
                try {
                    Document page = Jsoup.connect(link).get();
                    articles.add(extract(link, page.outerHtml(), source));
                } catch (Exception ignored) {
                    // skip one bad article page, keep going
                }
            }
            return articles;
        } catch (Exception e) {
            // Only failures outside the per-page loop, such as fetching the index page, abort the
            // whole source.
            throw new ScrapeException("HTML scrape failed for " + source.name(), e);
        }
    }

    /** Extract from already-fetched HTML (testable without a network). */
    public Article extract(String url, String html, SourcesConfig.HtmlSource source) {
        // Parsing with the page URL as base keeps relative links inside the document resolvable.
        Document doc = Jsoup.parse(html, url);
        String title = textOf(doc, source.titleSelector());
        String body = doc.select(source.bodySelector()).stream()
                .map(Element::text).collect(Collectors.joining(" ")).strip();
        Instant published = dateOf(doc, source);
        // Text from all matched body elements is joined with spaces; an empty result is stored as
        // null rather than "".
        return new Article(url, title, body.isBlank() ? null : body, source.name(), published);
    }

    private String textOf(Document doc, String selector) {
        if (selector == null || selector.isBlank()) return null;
        Element el = doc.selectFirst(selector);
        return el == null ? null : el.text();
    }

    private Instant dateOf(Document doc, SourcesConfig.HtmlSource source) {
        if (source.dateSelector() == null || source.dateSelector().isBlank()) return null;
        Element el = doc.selectFirst(source.dateSelector());
        if (el == null) return null;
        // A blank or missing attribute name means the element's text is used; a missing attribute
        // reads as "" and ends as null.
        String raw = source.dateAttribute() == null || source.dateAttribute().isBlank()
                ? el.text() : el.attr(source.dateAttribute());
        try {
            // Instant.parse accepts only full ISO-8601 instants with a zone offset such as a
            // trailing Z; anything else gives null.
            return raw.isBlank() ? null : Instant.parse(raw);
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
