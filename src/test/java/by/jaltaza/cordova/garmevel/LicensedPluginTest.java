package by.jaltaza.cordova.garmevel;

import static by.jaltaza.cordova.garmevel.GarmevelRadiusPluginTest.ERROR;
import static by.jaltaza.cordova.garmevel.GarmevelRadiusPluginTest.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.garmevel.sdk.LicensedRadiusTest;
import com.garmevel.sdk.LicensedShadowRadius;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.NativeCore;

/** The plugin's actions behind the licence check, called as the JavaScript bridge calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedShadowRadius.class)
public class LicensedPluginTest {

    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        assertEquals(OK, host.setup(LicensedRadiusTest.TOKEN, true).getStatus());
    }

    private static void hear(String profile, String text) throws Exception {
        NativeCore.hear(profile, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private List<String> pluginLog() {
        return ShadowLog.getLogsForTag("GarmevelRadiusPlugin").stream().map(log -> log.msg).toList();
    }

    @Test
    public void transmitBeaconAndClearPutTonesOnTheAirAndTakeThemOff() {
        assertEquals(OK, host.call("transmit", "[\"standard\",\"Hello\"]").getStatus());
        assertEquals(OK, host.call("transmit", "[\"compression\",\"World\"]").getStatus());
        assertEquals("[standard:Hello, compression:World]", NativeCore.takeSent().toString());
        assertTrue(pluginLog().containsAll(List.of("Tone sent with ASCII: Hello", "Transmitter is now empty")));

        assertEquals(OK, host.call("beacon", "[\"pkab2\",\"Ping\"]").getStatus());
        assertEquals(OK, host.call("beacon", "[\"ector_1\",\"Pong\"]").getStatus());
        assertEquals(2, NativeCore.beacons().size());
        assertEquals("OUTPUT", NativeCore.modeName());
        assertEquals(OK, host.call("clear", "[\"pkab2\"]").getStatus());
        assertEquals("[ector_1:Pong]", NativeCore.beacons().toString());
    }

    @Test
    public void transmitMistakesAnswerErrors() {
        assertEquals("Tone payload must not be empty", host.call("transmit", "[\"standard\",\"\"]").getStrMessage());
        assertEquals("Unknown profile: loud", host.call("transmit", "[\"loud\",\"Hi\"]").getStrMessage());
        PluginResult tooLong = host.call("beacon", "[\"pkab\",\"Hello\"]");
        assertEquals(ERROR, tooLong.getStatus());
        assertEquals("Payload of 5 bytes exceeds the 4-byte maximum of profile pkab", tooLong.getStrMessage());
        assertEquals(List.of(), NativeCore.takeSent());
        assertEquals(List.of(), NativeCore.beacons());
    }

    @Test
    public void toneListenersGetHeardTonesUntilRemoved() throws Exception {
        String standard = host.exec("addToneListener", "[\"standard\"]");
        String compression = host.exec("addToneListener", "[\"compression\"]");
        assertEquals("Unknown profile: loud", host.call("addToneListener", "[\"loud\"]").getStrMessage());
        assertEquals("INPUT", NativeCore.modeName());

        hear("standard", "Hi\u00c3");
        PluginResult tone = host.answer(standard);
        assertEquals("Hi\ufffd", tone.getStrMessage());
        assertTrue(tone.getKeepCallback());
        hear("compression", "Yo");
        assertEquals("Yo", host.answer(compression).getStrMessage());

        assertEquals(OK, host.call("removeToneListener", "[\"standard\"]").getStatus());
        assertEquals(OK, host.call("removeToneListener", "[\"standard\"]").getStatus());
        hear("standard", "Again");
        hear("compression", "More");
        assertEquals(1, host.answers(standard, 1).size());
        assertEquals("More", host.answers(compression, 2).get(1).getStrMessage());
    }

    @Test
    public void destroyUnregistersEverything() throws Exception {
        String standard = host.exec("addToneListener", "[\"standard\"]");
        assertEquals(OK, host.call("beacon", "[\"pkab2\",\"Ping\"]").getStatus());
        assertEquals("DUPLEX", NativeCore.modeName());

        assertEquals(OK, host.call("destroy", "[]").getStatus());
        assertEquals("IDLE", NativeCore.modeName());
        assertEquals(List.of(), NativeCore.beacons());
        hear("standard", "Hello");
        assertEquals(0, host.answers(standard, 0).size());
        assertEquals(ERROR, host.call("transmit", "[\"standard\",\"Hello\"]").getStatus());
    }

    @Test
    public void stopShutsRadiusDownAndResumeCreatesItAgain() throws Exception {
        Lifecycle lifecycle = ((LifecycleOwner) host.pluginManager.getPlugin(CordovaHost.SERVICE)).getLifecycle();
        host.pluginManager.onStart();
        host.pluginManager.onResume(false);
        String standard = host.exec("addToneListener", "[\"standard\"]");
        assertEquals(OK, host.call("beacon", "[\"pkab2\",\"Ping\"]").getStatus());

        host.pluginManager.onPause(false);
        host.pluginManager.onStop();
        assertEquals(Lifecycle.State.CREATED, lifecycle.getCurrentState());
        assertEquals("IDLE", NativeCore.modeName());
        assertEquals(List.of(), NativeCore.beacons());
        hear("standard", "Hello");
        assertEquals(0, host.answers(standard, 0).size());

        host.pluginManager.onResume(false);
        assertEquals(Lifecycle.State.RESUMED, lifecycle.getCurrentState());
        hear("standard", "Again");
        assertEquals("Again", host.answer(standard).getStrMessage());
        assertEquals(OK, host.call("transmit", "[\"compression\",\"Back\"]").getStatus());
        assertEquals("[compression:Back]", NativeCore.takeSent().toString());
        host.pluginManager.onDestroy();
        assertEquals(Lifecycle.State.DESTROYED, lifecycle.getCurrentState());
    }
}
