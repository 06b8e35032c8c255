package by.jaltaza.cordova.garmevel;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.mockito.ArgumentCaptor;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * Cordova's part, as an app's activity and WebView do it: the plugin is loaded by the feature
 * that plugin.xml declares, and calls arrive as the JavaScript bridge sends them. The activity
 * and the WebView are mocks; every answer is read at CordovaWebView.sendPluginResult.
 */
class CordovaHost {

    static final String SERVICE = "GarmevelRadius";

    final AppCompatActivity activity = mock(AppCompatActivity.class);
    final CordovaWebView webView = mock(CordovaWebView.class);
    final CordovaInterfaceImpl cordova;
    final PluginManager pluginManager;
    private int lastCallbackId;

    CordovaHost() throws Exception {
        when(activity.getApplicationContext()).thenReturn(RuntimeEnvironment.getApplication());
        cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser config = new ConfigXmlParser();
        try (FileReader pluginXml = new FileReader("plugin.xml")) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(pluginXml);
            config.parse(xml);
        }
        pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
        cordova.onCordovaInit(pluginManager);
    }

    /** What cordova.exec(ok, fail, "GarmevelRadius", action, args) sends; gives the callback id. */
    String exec(String action, String jsonArgs) {
        String callbackId = SERVICE + (++lastCallbackId);
        pluginManager.exec(SERVICE, action, callbackId, jsonArgs);
        return callbackId;
    }

    /** A call whose one answer comes back at once or from Cordova's thread pool. */
    PluginResult call(String action, String jsonArgs) {
        return answer(exec(action, jsonArgs));
    }

    /** setup with the token, and the user's answer to the permission request it makes. */
    PluginResult setup(String token, boolean granted) throws Exception {
        String callbackId = exec("setup", "[{\"sdkToken\":\"" + token + "\"}]");
        answerPermission(granted);
        return answer(callbackId);
    }

    /** The user answers the RECORD_AUDIO request that the activity last received. */
    void answerPermission(boolean granted) throws Exception {
        ArgumentCaptor<Integer> requestCode = ArgumentCaptor.forClass(Integer.class);
        verify(activity, atLeastOnce()).requestPermissions(any(String[].class), requestCode.capture());
        cordova.onRequestPermissionResult(requestCode.getValue(),
                new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** The answers to one call, waiting until there are as many as expected. */
    List<PluginResult> answers(String callbackId, int expected) {
        ArgumentCaptor<PluginResult> results = ArgumentCaptor.forClass(PluginResult.class);
        verify(webView, timeout(5000).times(expected)).sendPluginResult(results.capture(), eq(callbackId));
        return results.getAllValues();
    }

    /** The one answer to a call. */
    PluginResult answer(String callbackId) {
        return answers(callbackId, 1).get(0);
    }

    /** An answer as JavaScript gets it: the success or the failure callback with its message. */
    static String asJavaScript(PluginResult result) {
        String callback = result.getStatus() == PluginResult.Status.OK.ordinal() ? "ok" : "fail";
        return callback + "(" + result.getMessage() + ")" + (result.getKeepCallback() ? ", kept open" : "");
    }
}
