/*
 * Runs Start.main end to end against a local HTTP server that serves sitemap XML from an in-memory
 * map. Before each test, galen.home is emptied and rebuilt with a suite template in
 * testconfig/dump.tmp and a spiderbench.sh holding the server's base URL. Each test then checks
 * sitemap.txt and testconfig/dump.test against text built with the same helpers. The server is
 * stopped after every test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartTest {

    private static final Path HOME = Paths.get(System.getProperty("galen.home"));
    private static final String TEMPLATE = "Sitemap dump\n    selenium chrome http://127.0.0.1 1024x768\n";

    private HttpServer server;
    private String base;

    @BeforeEach
    void setUp() throws IOException {
        if (Files.exists(HOME)) {
            try (Stream<Path> files = Files.walk(HOME)) {
                // Reverse order puts deeper paths before their parents, so files are deleted
                // before their directories; File.delete does not remove a non-empty directory.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(HOME.resolve("testconfig"));
        Files.writeString(HOME.resolve("testconfig/dump.tmp"), TEMPLATE);
        // Port 0 lets the system choose a free port, so base is only read back after start and
        // every expected URL uses that port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Files.writeString(HOME.resolve("spiderbench.sh"), "#!/bin/sh\nURL='" + base + "'\n");
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    private void serve(Map<String, String> files) {
        server.createContext("/", exchange -> {
            // Lookup uses only the URI path, so the query string in a loc has no effect on which
            // document is returned.
            byte[] body = files.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Each page is prefixed with base, so urlset("/a") yields one url entry whose loc is base plus
     * "/a".
     */
    private String urlset(String... pages) {
        StringBuilder xml = new StringBuilder("<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">\n");
        for (String page : pages) {
            xml.append("  <url>\n    <loc>").append(base).append(page).append("</loc>\n  </url>\n");
        }
        return xml.append("</urlset>\n").toString();
    }

    /**
     * One suite step per page; delay becomes the first wait, while the second wait is always 2s.
     */
    private String block(String page, int delay) {
        return "    run ./js/open_url.js '{url: \"" + base + page + "\"}'\n"
                + "    wait " + delay + "s\n"
                + "    run ./js/hide_elements.js\n"
                + "    wait 2s\n"
                + "    check ./testcases/gdtf5.gspec --include \"tablet, mobile, desktop\"\n";
    }

    private String read(String file) throws IOException {
        return Files.readString(HOME.resolve(file));
    }

    @Test
    void buildsSuiteFromNestedSitemapsWithoutDuplicatesForeignOrBlacklistedUrls() throws IOException {
        serve(Map.of(
                "/sitemap.xml", "<sitemapindex xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">\n"
                        + "  <sitemap>\n    <loc>" + base + "/pages.xml</loc>\n  </sitemap>\n"
                        + "  <sitemap>\n    <loc>" + base + "/more.xml</loc>\n  </sitemap>\n"
                        + "</sitemapindex>\n",
                "/pages.xml", urlset("/", "/about", "/private/admin", "/top-secret-page"),
                "/more.xml", urlset("/about", "/contact?a=1&amp;b=2", "/files/report.pdf")
                        .replace("</urlset>", "  <url>\n    <loc>http://other.example/page</loc>\n  </url>\n</urlset>")));
        // The header row comes first, then a row with an upper-cased domain, a blank line, rows
        // with empty fields, and a row for the foreign host.
        Files.writeString(HOME.resolve("blacklist.txt"), "domain,startsWith,contains,endsWith\n"
                + base.toUpperCase() + ",/private,secret,.pdf\n"
                + "\n" + base + ", , , \n" + base + ",/private\n"
                + "http://other.example,/,,\n");

        // The argument is the delay, which appears as "wait 5s" in every block.
        Start.main(new String[]{"5"});

        // The URLs keep first-seen order and list /about once. The &amp; from the XML comes out as
        // a plain &. The private, secret, .pdf and foreign URLs are all left out.
        assertEquals(base + "/\n" + base + "/about\n" + base + "/contact?a=1&b=2\n", read("sitemap.txt"));
        assertEquals(TEMPLATE + block("/", 5) + block("/about", 5) + block("/contact?a=1&b=2", 5),
                read("testconfig/dump.test"));
    }

    @Test
    void emptyDelayDefaultsMissingBlacklistKeepsAllAndRerunRestartsFromTemplate() throws IOException {
        serve(Map.of("/sitemap.xml", urlset("/a", "/private/b")));

        // An empty delay argument yields "wait 1s". Running twice, yet seeing the template and
        // blocks only once, shows dump.test is rewritten from dump.tmp rather than appended to.
        Start.main(new String[]{""});
        Start.main(new String[]{""});

        // With no blacklist.txt present, /private/b is kept.
        assertEquals(base + "/a\n" + base + "/private/b\n", read("sitemap.txt"));
        assertEquals(TEMPLATE + block("/a", 1) + block("/private/b", 1), read("testconfig/dump.test"));
    }
}
