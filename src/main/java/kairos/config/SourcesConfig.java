package kairos.config;

import java.util.List;

/** The news sources scraped each cycle: RSS/Atom feeds and two-step HTML sites. */
public record SourcesConfig(List<RssSource> rss, List<HtmlSource> html) {

    /** A feed; a name beginning with "substack" counts towards the social pillar. */
    public record RssSource(String name, String url) {
    }

    /** An index page whose links lead to article pages, read with the CSS selectors given. */
    public record HtmlSource(String name, String url, String articleLinkSelector, String titleSelector,
                             String bodySelector, String dateSelector, String dateAttribute) {
    }
}
