package by.jaltaza.cordova.garmevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garmevel.sdk.LicensedRadiusTest;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The plugin without a licence: the stand-in for the licence server refuses every token. */
@RunWith(RobolectricTestRunner.class)
public class GarmevelRadiusPluginTest {

    static final int OK = PluginResult.Status.OK.ordinal();
    static final int ERROR = PluginResult.Status.ERROR.ordinal();

    @Test
    public void unknownActionIsInvalid() throws Exception {
        CordovaHost host = new CordovaHost();
        String call = host.exec("listen", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.answer(call).getStatus());
    }

    @Test
    public void setupAndTransmitFailWithoutAnSdk() throws Exception {
        CordovaHost host = new CordovaHost();
        String token = LicensedRadiusTest.TOKEN;

        assertEquals("Permission was not granted", host.setup(token, false).getStrMessage());
        assertEquals("The SDK token is empty or malformed", host.setup("", true).getStrMessage());
        PluginResult refused = host.setup(token, true);
        assertEquals(ERROR, refused.getStatus());
        assertEquals("The licence server refused the SDK token", refused.getStrMessage());
        assertTrue(ShadowLog.getLogsForTag("GarmevelRadiusPlugin").stream()
                .anyMatch(log -> log.msg.equals("onUnauthorizedCallback: " + refused.getStrMessage())));

        assertEquals(ERROR, host.call("transmit", "[\"standard\",\"Hello\"]").getStatus());
    }
}
