package by.jaltaza.cordova.garmevel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: what an app's JavaScript sends to the plugin, under Robolectric, with Cordova's own
 * PluginManager loading it from plugin.xml. It sets up with a token, answers the permission request
 * as the user would, then transmits, and prints each answer and the plugin's log. The licence
 * server's stand-in refuses the token, so setup fails with that refusal. Run it with the README's
 * command; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class GarmevelRadiusExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GarmevelRadiusExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        CordovaHost host = new CordovaHost();

        String setup = host.exec("setup", "[{\"sdkToken\":\"eyJhbGciOiJIUzI1NiJ9.eyJhcHAiOiJleGFtcGxlIn0.c2lnbmF0dXJl\"}]");
        System.out.println("setup: RECORD_AUDIO requested; the user grants it");
        host.answerPermission(true);
        System.out.println("setup -> " + CordovaHost.asJavaScript(host.answer(setup)));

        System.out.println("transmit -> " + CordovaHost.asJavaScript(host.call("transmit", "[\"standard\",\"Hello\"]")));

        ShadowLog.getLogsForTag("GarmevelRadiusPlugin").forEach(log -> System.out.println("plugin log: " + log.msg));
    }
}
