package kairos.sentiment.scrape;

import java.io.StringReader;
import java.time.Instant;
import java.util.List;

import kairos.config.SourcesConfig;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class ScrapersTest {

    @Test
    void rssParseTakesDescriptionOrContentAsPlainTextAndLeavesOutEntriesWithoutALink() {
        String feed = """
                <?xml version="1.0"?>
                <rss version="2.0" xmlns:content="http://purl.org/rss/1.0/modules/content/"><channel><title>t</title>
                  <item><title>One</title><link>http://x/1</link>
                    <description>&lt;p&gt;Rally &lt;b&gt;on&lt;/b&gt;&lt;/p&gt;</description>
                    <pubDate>Tue, 01 Dec 2026 10:00:00 GMT</pubDate></item>
                  <item><title>Two</title><link>http://x/2</link>
                    <content:encoded><![CDATA[<p>Body <i>two</i></p>]]></content:encoded></item>
                  <item><title>No link</title><description>Stored by URL, so left out</description></item>
                </channel></rss>""";

        List<Article> articles = new RssScraper().parse("substack-x", new StringReader(feed));

        assertThat(articles).containsExactly(
                new Article("http://x/1", "One", "Rally on", "substack-x", Instant.parse("2026-12-01T10:00:00Z")),
                new Article("http://x/2", "Two", "Body two", "substack-x", null));
    }

    @Test
    void htmlExtractUsesTheSelectorsAndDropsAnUnreadableDate() {
        SourcesConfig.HtmlSource site = new SourcesConfig.HtmlSource("site", "http://s/", "a.story", "h1",
                "article p", "time", "datetime");
        String page = """
                <html><body><h1>Title</h1><time datetime="2026-12-01T08:00:00Z">today</time>
                <article><p>First.</p><p>Second.</p></article><p>Footer</p></body></html>""";

        assertThat(new HtmlScraper().extract("http://s/a", page, site)).isEqualTo(
                new Article("http://s/a", "Title", "First. Second.", "site", Instant.parse("2026-12-01T08:00:00Z")));
        assertThat(new HtmlScraper().extract("http://s/b", page.replace("2026-12-01T08:00:00Z", "Dec 1"), site)
                .publishedAt()).isNull();
    }
}
