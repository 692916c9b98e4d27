/*
 * Starts a loopback HTTP server that serves one HTML page and one style sheet, then fetches each
 * one through ProxyImpl and compares the rewritten output with an exact expected text. The proxy
 * is set up with a context path, a rewrite path and a spool path. The expected text shows each
 * resolved link on the served site getting the prefix /ctx/ plus one of those two paths, while
 * fragments, comments, stray text and links to other hosts stay as they were. doGet must come
 * before rewrite or spoolCss, because those write out the fetched body.
 */
package com.day.packageshare.client.impl.proxy;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.httpclient.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Rewriting the links of a page and of a style sheet that a small local server serves.
 */
public class ProxyImplTest {

    /** Puts the first link across the end of the parser's first chunk of 2048 characters. */
    private static final String PADDING = String.join("", java.util.Collections.nCopies(1970, "."));

    /**
     * Bound to the loopback address on a free port, and rebuilt for every test.
     */
    private HttpServer server;

    private ProxyImpl proxy;

    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The page gathers the cases to check: a stylesheet link, a relative link with a query and
        // a fragment, a fragment-only link, an upper-case HREF, a single-quoted src with an
        // absolute path, an unquoted attribute ending in '/>', a bare '<', a commented-out link, a
        // form action and a link to another host.
        serve("/site/page.html", "text/html; charset=UTF-8", "<html><head><link rel=\"stylesheet\" href=\"style.css\">"
                + "</head><body>" + PADDING + "<a href=\"other.html?page=2#top\">other</a> <a href=\"#top\">top</a>"
                + " <a HREF=\"docs/guide.pdf\" type=\"application/pdf\">guide</a>"
                + " <img src='/images/logo.png' alt=logo/> 1 < 2 <!-- <a href=\"x\"> -->"
                + "<form action=\"search\" method=\"post\"><input type=\"text\" name=\"q\"></form>"
                + "<a href=\"http://localhost:1/x\">elsewhere</a></body></html>");
        serve("/site/style.css", "text/css", "body {\n  background: url(img/bg.png);\n}\n"
                + ".logo { background: url(/images/logo.png) }\n.a{background:url(a.png),url(b.png)}\n");
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        proxy = new ProxyImpl(new HttpClient());
        // The trailing slash here and the leading slash of the other paths still give single
        // slashes, as /ctx/rewrite/... in the expected text shows.
        proxy.setContextPath("/ctx/");
        proxy.setRewritePath("/rewrite");
        proxy.setSpoolPath("/spool");
    }

    /**
     * Each path always answers 200 with the same body. The length is given up front, so the body
     * is sent with a fixed Content-Length.
     */
    private void serve(String path, String type, String body) {
        server.createContext(path, ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void tearDown() {
        // The proxy is closed before the server so that it can release its connections first.
        proxy.close();
        server.stop(0);
    }

    @Test
    public void rewritesTheLinksOfAPage() throws Exception {
        assertEquals(200, proxy.doGet(base + "/site/page.html"));
        StringWriter out = new StringWriter();
        proxy.rewrite(out);

        // Worked case: other.html?page=2#top on /site/page.html resolves to
        // /site/other.html?page=2#top and becomes /ctx/rewrite/site/other.html?page=2#top. The
        // stylesheet, the PDF, the image and the form action go under /ctx/spool instead.
        // alt=logo/> comes back as alt=logo />.
        assertEquals("<html><head><link rel=\"stylesheet\" href=\"/ctx/spool/site/style.css\">"
                + "</head><body>" + PADDING + "<a href=\"/ctx/rewrite/site/other.html?page=2#top\">other</a> <a href=\"#top\">top</a>"
                + " <a HREF=\"/ctx/spool/site/docs/guide.pdf\" type=\"application/pdf\">guide</a>"
                + " <img src='/ctx/spool/images/logo.png' alt=logo /> 1 < 2 <!-- <a href=\"x\"> -->"
                + "<form action=\"/ctx/spool/site/search\" method=\"post\"><input type=\"text\" name=\"q\"></form>"
                + "<a href=\"http://localhost:1/x\">elsewhere</a></body></html>", out.toString());
    }

    @Test
    public void spoolCssRewritesItsUrls() throws Exception {
        assertEquals(200, proxy.doGet(base + "/site/style.css"));
        StringWriter out = new StringWriter();
        proxy.spoolCss(out);

        // Each url() resolves against /site/style.css, so img/bg.png becomes
        // /ctx/spool/site/img/bg.png, and both urls in one declaration are rewritten. split drops
        // the trailing empty string, which leaves five lines.
        assertEquals(Arrays.asList("body {", "  background: url(/ctx/spool/site/img/bg.png);", "}",
                ".logo { background: url(/ctx/spool/images/logo.png) }",
                ".a{background:url(/ctx/spool/site/a.png),url(/ctx/spool/site/b.png)}"), Arrays.asList(out.toString().split("\n")));
    }
}
