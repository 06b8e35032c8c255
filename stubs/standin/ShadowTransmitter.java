/*
 * Stand-in for the native methods of Transmitter in libgarmevel-sdk-android, the maker's native
 * core, which can't be had here. What it sends goes on NativeCore's air.
 */
package standin;

import com.garmevel.common.exceptions.InvalidArgumentException;
import com.garmevel.common.exceptions.InvalidProfileException;
import com.garmevel.radius.Tone;
import com.garmevel.radius.Transmitter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Transmitter.class)
public class ShadowTransmitter {

    @RealObject
    private Transmitter realTransmitter;

    /**
     * Empty, so Transmitter's own static initializer never runs under Robolectric.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void nativeCreate(String profile) throws InvalidProfileException {
        NativeCore.checkProfile(profile);
    }

    /** Sends the tone once, then reports it sent and the transmitter empty. */
    @Implementation
    protected void nativeTransmit(Object tone) throws InvalidArgumentException {
        NativeCore.transmit(realTransmitter, tone);
        Transmitter.TransmitterCallback callback = ReflectionHelpers.getField(realTransmitter, "mCallback");
        callback.onTransmitComplete(realTransmitter, (Tone) tone);
        callback.onTransmitterEmpty(realTransmitter);
    }

    @Implementation
    protected void nativeBeacon(Object tone) throws InvalidArgumentException {
        NativeCore.beacon(realTransmitter, tone);
    }

    @Implementation
    protected void nativeClear() {
        NativeCore.clear(realTransmitter);
    }
}
