package by.jaltaza.cordova.garmevel;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarmevelRadiusPluginTest {

    @Test
    public void unknownActionIsInvalid() throws Exception {
        CordovaHost host = new CordovaHost();
        String call = host.exec("listen", "[]");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.answer(call).getStatus());
    }
}
