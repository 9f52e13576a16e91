/*
 * Handles two actions called from JavaScript: getWebDetails fetches a live page with jsoup, using
 * a desktop or mobile user agent, while getOtherWebsiteExcludeYoutube parses HTML text supplied by
 * the caller. Both paths rewrite img, script, link and non-fragment a URLs to absolute form and
 * gather image URLs along the way. Each returns a JSON string holding html, title and images
 * through the callback, and reports failures through the same callback's error channel.
 */
package cordova.plugin.htmlparser;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class htmlparser extends CordovaPlugin {
  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // Only the first argument is read; optJSONObject returns null when it is absent or not a JSON
    // object.
    final JSONObject opts = args.optJSONObject(0);
    this.cordova.getActivity().getBaseContext();


    if (action.equals("getWebDetails")) {
      final String url = opts.optString("url");
      final String userAgent = opts.optString("userAgent");



      try {
        List<String> imglist = new ArrayList<String>();

        String user_agent = "";
        // Any value other than "desktop" selects the mobile agent, including the empty string
        // optString returns for a missing key.
        if(userAgent.equals("desktop")){
          user_agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.122 Safari/537.36";
        }else{
          user_agent = "Mozilla/5.0 (Linux; Android 9; Redmi Note 5 Pro Build/PKQ1.180904.001; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/80.0.3987.119 Mobile Safari/537.36";
        }

        final Connection conn =  Jsoup.connect(url);
        conn.userAgent(user_agent);
        // With HTTP errors ignored, a 404 or 500 response body is still parsed and returned
        // instead of raising an exception.
        conn.ignoreHttpErrors(true);
        Document doc = conn.get();


        // Outline mode makes doc.html() print each element on its own indented line.
        doc.outputSettings().outline(true);

        // make resource and link URLs absolute, collecting image URLs on the way
        Elements imports = doc.select("img, script, link, a");
        for(Element im : imports) {


          if (im.nodeName().equals("img")) {
            String src = im.absUrl("src");

            if(!src.isEmpty()){
              imglist.add("\"" + src + "\"");
            }
            // When absUrl cannot resolve the value, src is empty here and the attribute is
            // cleared.
            im.attr("src", src);


            // A non-empty lazy-load data-src is resolved and listed even when resolution yields an
            // empty string.
            if(!im.attr("data-src").isEmpty()){
              String data_src = im.absUrl("data-src");
              im.attr("data-src", data_src);
              imglist.add("\"" + data_src + "\"");
            }


          }
          if (im.nodeName().equals("script") && im.hasAttr("src")) {
            String src = im.absUrl("src");

            im.attr("src", src);

          }
          if (im.nodeName().equals("link")) {

            String src = im.absUrl("href");
            im.attr("href", src);


          }
          // Fragment-only links such as "#top" are skipped so that in-page anchors keep working.
          if (im.nodeName().equals("a") && im.hasAttr("href") && !(im.attr("href").startsWith("#"))) {

            String src = im.absUrl("href");

            im.attr("href", src);


          }

        }

        JSONObject j = new JSONObject();
        j.put("html", doc.html());
        j.put("title", doc.title());
        // JSONObject.put wraps the List in a JSONArray.
        j.put("images", imglist);

        callbackContext.success(j.toString());
      } catch (UnknownHostException noHost) {
        // The specific IOException subclasses are caught before the generic IOException handler,
        // which returns the full stack trace text.
        callbackContext.error(url + " not found");
      } catch (ConnectException t) {
        callbackContext.error(url + " connection error");
      } catch (ConnectTimeoutException timeout) {
        callbackContext.error(url + " connection timeout");
      } catch (RuntimeException runtimeException) {
        callbackContext.error("Runtime error please try again");
      } catch (SSLPeerUnverifiedException unverifiedException) {
        callbackContext.error("Not verified, try to change http");
      } catch (IOException e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        callbackContext.error(sw.toString());
      }

      // Returning true tells Cordova the action was recognized, even when the callback received an
      // error.
      return true;
    }

    if (action.equals("getOtherWebsiteExcludeYoutube")) {
      final String websiteString = opts.optString("webstring");
      final String url = opts.optString("url");

      try {
        List<String> imglist = new ArrayList<String>();

        // The url is the page's base URI: absUrl resolves relative URLs against it, and returns ""
        // for relative ones when no url is given.
        Document doc = Jsoup.parse(websiteString, url);

        doc.outputSettings().outline(true);

        Elements imports = doc.select("img, script, link, a");
        for(Element im : imports) {


          if (im.nodeName().equals("img")) {
            String src = im.absUrl("src");

            // Unlike getWebDetails, an unresolvable src is still listed with its raw value, though
            // the attribute below is set to the empty resolved value.
            if(src.isEmpty()){
              imglist.add("\""+im.attr("src")+"\"");
            }else {
              imglist.add("\"" + src + "\"");
            }
            im.attr("src", src);


          }
          if (im.nodeName().equals("script") && im.hasAttr("src")) {
            String src = im.absUrl("src");

            im.attr("src", src);

          }
          if (im.nodeName().equals("link")) {
            String src = im.absUrl("href");
            im.attr("href", src);


          }
          if (im.nodeName().equals("a") && im.hasAttr("href") && !(im.attr("href").startsWith("#"))) {
            String src = im.absUrl("href");

            im.attr("href", src);


          }

        }

        JSONObject j = new JSONObject();
        j.put("html", doc.html());
        j.put("title", doc.title());
        j.put("images", imglist);

        callbackContext.success(j.toString());
      } catch (Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        callbackContext.error(sw.toString());
      }

      return true;
    }
    // Returning false makes Cordova treat the action name as unknown.
    return false;
  }
}
