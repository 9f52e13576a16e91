/*
 * Drives the htmlparser plugin's actions through the example's Cordova exec under Robolectric,
 * against a local HTTP server that is restarted around each test. The server answers every path
 * with PAGE and records the request's User-Agent, so tests can check how relative URLs were
 * resolved and which agent was sent. The helpers turn key/value strings into the one-object args
 * array and check the returned status.
 */
package cordova.plugin.htmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Each call goes through Cordova's PluginManager, as set up by the example from the app's config.xml.
@RunWith(RobolectricTestRunner.class)
public class htmlparserTest {
  /**
   * Mixes relative links, an inline script, an image with both src and data-src, and a fragment
   * link, so tests can tell what gets resolved and what is left as it is.
   */
  private static final String PAGE = "<title>T</title><link href=\"s.css\"><script src=\"j.js\"></script><script>run()</script>"
      + "<img src=\"a.png\" data-src=\"c.png\"><a href=\"p.html\">p</a><a href=\"#top\">t</a>";
  private HttpServer server;
  private String base;
  private String userAgent;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system pick a free port; base is built from the bound address once the
    // server has started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Keeps the header of the latest request so a test can check which agent the plugin sent.
      userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
      byte[] body = PAGE.getBytes();
      // The body is the same everywhere: "/bin" only changes the content type and "/missing" only
      // the status code.
      exchange.getResponseHeaders().set("Content-Type", path.equals("/bin") ? "application/octet-stream" : "text/html");
      exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * opts alternate key and value, so ("url", u, "userAgent", "desktop") becomes an array holding
   * one object with those two keys; an odd count throws.
   */
  private static PluginResult exec(String action, String... opts) throws Exception {
    JSONObject o = new JSONObject();
    for (int i = 0; i < opts.length; i += 2) {
      o.put(opts[i], opts[i + 1]);
    }
    return htmlparserExample.exec(action, "[" + o + "]");
  }

  private static JSONObject answer(PluginResult result) throws Exception {
    // getStatus is an int, so it is compared with OK's ordinal; the message is the failure text so
    // a plugin error shows up.
    assertEquals(result.getStrMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
    return new JSONObject(result.getStrMessage());
  }

  private static void assertError(String message, PluginResult result) {
    assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    // Only a prefix is checked because the plugin's message may carry more text after it.
    assertTrue(result.getStrMessage(), result.getStrMessage().startsWith(message));
  }

  @Test
  public void getWebDetailsAnswersThePageWithAbsoluteUrls() throws Exception {
    // The trailing slash makes "a.png" resolve to base + "dir/a.png".
    String dir = base + "dir/";
    JSONObject page = answer(exec("getWebDetails", "url", dir, "userAgent", "desktop"));
    String html = page.getString("html");
    assertTrue(html, html.contains("<img src=\"" + dir + "a.png\" data-src=\"" + dir + "c.png\">"));
    assertTrue(html, html.contains("<link href=\"" + dir + "s.css\">") && html.contains("src=\"" + dir + "j.js\"") && html.contains("<script>run()</script>"));
    assertTrue(html, html.contains("href=\"" + dir + "p.html\"") && html.contains("href=\"#top\""));
    assertEquals("T", page.getString("title"));
    assertEquals("[\"" + dir + "a.png\", \"" + dir + "c.png\"]", page.getString("images"));
    assertTrue(userAgent, userAgent.contains("Windows NT"));
  }

  @Test
  public void getWebDetailsAnswersAnErrorPageWithTheMobileAgent() throws Exception {
    // A 404 page is still parsed, so its title comes back.
    assertEquals("T", answer(exec("getWebDetails", "url", base + "missing", "userAgent", "phone")).getString("title"));
    assertTrue(userAgent, userAgent.contains("Android"));
  }

  @Test
  public void getWebDetailsFailures() throws Exception {
    assertError("Runtime error please try again", exec("getWebDetails", "url", ""));
    // Binding a free port and then closing it gives an address that should refuse connections.
    ServerSocket socket = new ServerSocket(0);
    String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
    socket.close();
    assertError(closed + " connection error", exec("getWebDetails", "url", closed));
    // The reserved .invalid domain never resolves.
    assertError("http://nowhere.invalid/ not found", exec("getWebDetails", "url", "http://nowhere.invalid/"));
    assertError("org.jsoup.UnsupportedMimeTypeException", exec("getWebDetails", "url", base + "bin"));
  }

  @Test
  public void getOtherWebsiteExcludeYoutubeAnswersTheHtmlHandedIn() throws Exception {
    JSONObject page = answer(exec("getOtherWebsiteExcludeYoutube", "webstring", PAGE));
    assertEquals("T", page.getString("title"));
    assertTrue(page.getString("html").contains("href=\"#top\"") && page.getString("html").contains("<script>run()</script>"));
    // with no url to resolve against, the images list keeps the raw src
    assertEquals("[\"a.png\"]", page.getString("images"));
    String dir = "http://example.org/dir/";
    page = answer(exec("getOtherWebsiteExcludeYoutube", "webstring", "<img src=b.png><a href=p.html>x</a>", "url", dir));
    // The expected newline and indent between the tags match how the returned html is laid out.
    assertTrue(page.getString("html"), page.getString("html").contains("<img src=\"" + dir + "b.png\">\n  <a href=\"" + dir + "p.html\">"));
    assertEquals("[\"" + dir + "b.png\"]", page.getString("images"));
  }

  @Test
  public void unknownActionIsInvalid() throws Exception {
    // With no options the args are "[{}]".
    assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("getNothing").getStatus());
  }
}
