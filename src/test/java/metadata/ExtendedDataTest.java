/*
 * Tests ExtendedData by serving two fixed HTML pages from an in-process HTTP server on a free
 * localhost port. The server is created before each test and stopped after it. Each test builds
 * ExtendedData for one page's URL and checks the PropertyValue array it returns.
 */
package metadata;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ExtendedData against two pages served on localhost: one with og: properties, one without. */
public class ExtendedDataTest {

  /**
   * Mixes quote styles, a self-closing tag, uppercase tag and attribute names, an HTML entity and
   * a non-og meta. Exactly three og values are expected, with the entity decoded.
   */
  private static final String OG_PAGE = "<!DOCTYPE html>\n<html><head>\n"
      + "<title>Ignored</title>\n"
      + "<meta charset=\"utf-8\">\n"
      + "<meta property=\"og:title\" content=\"Tom &amp; Jerry\">\n"
      + "<meta property='og:image' content='http://localhost/a.png'/>\n"
      + "<META PROPERTY=\"og:description\" CONTENT=\"A cat and a mouse\">\n"
      + "<meta name=\"description\" content=\"not og\">\n"
      + "</head><body><p>text</p></body></html>";

  private static final String PLAIN_PAGE = "<html><head><title>Plain</title>"
      + "<meta name=\"description\" content=\"no og here\"></head><body></body></html>";

  private HttpServer server;
  private String base;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system choose a free port, which is then read back from getAddress to build
    // base.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/og", new Page(OG_PAGE));
    server.createContext("/plain", new Page(PLAIN_PAGE));
    server.start();
    base = "http://localhost:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @Test
  public void readsOpenGraphPropertiesWithoutPrefix() throws Exception {
    PropertyValue[] properties = new ExtendedData(base + "/og", true).getProperties();

    Map<String, String> map = new HashMap<>();
    for (PropertyValue v : properties) {
      // The prefix is "og", while getProperty gives the name after the colon; for example,
      // og:title is stored under "title".
      assertEquals("og", v.getNamespace().getPrefix());
      map.put(v.getProperty(), v.getContent());
    }
    // Three entries means neither the title element nor the name="description" meta was counted.
    assertEquals(3, properties.length);
    assertEquals("Tom & Jerry", map.get("title"));
    assertEquals("http://localhost/a.png", map.get("image"));
    assertEquals("A cat and a mouse", map.get("description"));
  }

  @Test
  public void pageWithoutOpenGraphGivesNoProperties() throws Exception {
    assertEquals(0, new ExtendedData(base + "/plain", true).getProperties().length);
  }

  private static class Page implements HttpHandler {
    private final byte[] body;

    Page(String html) throws IOException {
      body = html.getBytes("UTF-8");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      // The length sent in the headers equals the byte count, so the whole body is written before
      // the stream is closed.
      exchange.sendResponseHeaders(200, body.length);
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    }
  }
}
