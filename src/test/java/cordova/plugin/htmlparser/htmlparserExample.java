package cordova.plugin.htmlparser;

import java.io.FileReader;

import android.util.Xml;
import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: plays the Cordova app's part and no more. It registers the plug-ins of the app's config.xml,
 * sends -Daction with -Dargs through Cordova's PluginManager as cordova.exec does, and prints the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class htmlparserExample {
  // Sends one call as cordova.exec would and returns what Cordova hands back to the page's JavaScript.
  static PluginResult exec(String action, String args) throws Exception {
    ConfigXmlParser parser = new ConfigXmlParser();
    XmlPullParser xml = Xml.newPullParser();
    xml.setInput(new FileReader("src/main/res/xml/config.xml"));
    parser.parse(xml);

    final PluginResult[] result = new PluginResult[1];
    CordovaWebViewImpl webView = new CordovaWebViewImpl(
        CordovaWebViewImpl.createEngine(RuntimeEnvironment.getApplication(), parser.getPreferences())) {
      @Override
      public void sendPluginResult(PluginResult pluginResult, String callbackId) {
        result[0] = pluginResult;
      }
    };
    webView.init(new CordovaInterfaceImpl(new AppCompatActivity()), parser.getPluginEntries(), parser.getPreferences());
    webView.getPluginManager().exec("htmlparser", action, "htmlparser1", args);
    return result[0];
  }

  @Test
  public void start() throws Exception {
    String action = System.getProperty("action");
    if (action == null) {
      return;
    }
    PluginResult result = exec(action, System.getProperty("args", "[]"));
    System.out.println(result.getStatus() + " " + result.getMessage());
  }
}
