package com.garmevel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.garmevel.common.StreamBuilder;
import com.garmevel.common.exceptions.InvalidArgumentException;
import com.garmevel.radius.Radius;
import com.garmevel.radius.Receiver;
import com.garmevel.radius.Tone;
import com.garmevel.radius.Transmitter;
import com.garmevel.radius.exceptions.RadiusDestroyedException;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.NativeCore;

/** The SDK's calls behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedShadowRadius.class)
public class LicensedRadiusTest implements LifecycleOwner {

    public static final String TOKEN = "eyJhbGciOiJIUzI1NiJ9.eyJhcHAiOiJ0ZXN0In0.c2lnbmF0dXJl";

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final Radius.ErrorEventCallback errors = mock(Radius.ErrorEventCallback.class);
    private final Receiver.ReceiverCallback heard = mock(Receiver.ReceiverCallback.class);
    private final Transmitter.TransmitterCallback sent = mock(Transmitter.TransmitterCallback.class);

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private Radius newRadius() throws Exception {
        return new Radius(lifecycle, context, TOKEN, errors);
    }

    /** Lets the volume check's ticks (250 ms of the device's clock) run, for up to 5 s. */
    private void awaitVolume(int stream, int volume) throws InterruptedException {
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (audio.getStreamVolume(stream) != volume && System.nanoTime() < deadline) {
            SystemClock.sleep(250);
            Thread.sleep(10);
        }
        assertEquals(volume, audio.getStreamVolume(stream));
    }

    @Test
    public void bothConstructorsGiveAUsableSession() throws Exception {
        newRadius().registerReceiver(new Receiver("standard", heard));
        assertEquals("INPUT", NativeCore.modeName());

        Radius built = new Radius(lifecycle, context, TOKEN,
                new StreamBuilder(context, StreamBuilder.Direction.OUTPUT),
                new StreamBuilder(context, StreamBuilder.Direction.INPUT), errors);
        built.registerTransmitter(new Transmitter("pkab2", sent));
        assertEquals("OUTPUT", NativeCore.modeName());
    }

    @Test
    public void audioModeFollowsRegistrations() throws Exception {
        Radius radius = newRadius();
        Receiver receiver = new Receiver("standard", heard);
        Transmitter transmitter = new Transmitter("compression", sent);

        radius.registerReceiver(receiver);
        radius.registerReceiver(receiver);
        assertEquals("INPUT", NativeCore.modeName());
        assertThrows(InvalidArgumentException.class, () -> radius.registerTransmitter(new Transmitter("standard", sent)));
        radius.registerTransmitter(transmitter);
        assertEquals("DUPLEX", NativeCore.modeName());
        radius.unregisterReceiver(receiver);
        assertEquals("OUTPUT", NativeCore.modeName());
        radius.unregisterTransmitter(transmitter);
        assertEquals("IDLE", NativeCore.modeName());
    }

    @Test
    public void afterStopEveryCallThrowsAndTonesStop() throws Exception {
        Radius radius = newRadius();
        Receiver receiver = new Receiver("standard", heard);
        Transmitter transmitter = new Transmitter("pkab2", sent);
        radius.registerTransmitter(transmitter);
        transmitter.beacon(new Tone("Ping".getBytes()));

        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);

        assertEquals(List.of(), NativeCore.beacons());
        assertEquals("IDLE", NativeCore.modeName());
        assertThrows(RadiusDestroyedException.class, () -> radius.registerReceiver(receiver));
        assertThrows(RadiusDestroyedException.class, () -> radius.registerTransmitter(transmitter));
        assertThrows(RadiusDestroyedException.class, () -> radius.unregisterReceiver(receiver));
        assertThrows(RadiusDestroyedException.class, () -> radius.unregisterTransmitter(transmitter));
        assertThrows(RadiusDestroyedException.class, radius::unregisterAll);
        assertThrows(RadiusDestroyedException.class, () -> radius.setTransmissionVolume(50));
    }

    @Test
    public void transmissionVolumeIsHeldWhileOutputIsActive() throws Exception {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        int held = (int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5);
        Radius radius = newRadius();
        assertThrows(InvalidArgumentException.class, () -> radius.setTransmissionVolume(-1));
        assertThrows(InvalidArgumentException.class, () -> radius.setTransmissionVolume(101));
        radius.setTransmissionVolume(50);
        Transmitter transmitter = new Transmitter("standard", sent);

        radius.registerTransmitter(transmitter);
        awaitVolume(AudioManager.STREAM_MUSIC, held);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        awaitVolume(AudioManager.STREAM_MUSIC, held);

        radius.unregisterTransmitter(transmitter);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void updateStreamBuilderRestoresTheModeAndTakesOverTheOutputStream() throws Exception {
        Radius radius = newRadius();
        radius.setTransmissionVolume(40);
        int held = (int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.4);
        radius.registerTransmitter(new Transmitter("standard", sent));
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        StreamBuilder alarm = new StreamBuilder(context, StreamBuilder.Direction.OUTPUT);
        alarm.setAudioOutStream(AudioManager.STREAM_ALARM);

        // The stand-in refuses new parameters unless the audio is IDLE meanwhile.
        radius.updateStreamBuilder(StreamBuilder.Direction.OUTPUT, alarm);

        assertEquals("OUTPUT", NativeCore.modeName());
        awaitVolume(AudioManager.STREAM_ALARM, held);
    }

    @Test
    public void unregisterAllResetsTheCounts() throws Exception {
        Radius radius = newRadius();
        Receiver receiver = new Receiver("standard", heard);
        radius.registerReceiver(receiver);
        radius.registerTransmitter(new Transmitter("compression", sent));

        radius.unregisterAll();
        assertEquals("IDLE", NativeCore.modeName());
        radius.registerReceiver(receiver);
        assertEquals("INPUT", NativeCore.modeName());
    }
}
