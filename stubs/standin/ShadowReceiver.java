/*
 * Stand-in for the native methods of Receiver in libgarmevel-sdk-android, the maker's native
 * core, which can't be had here. Heard tones reach receivers through NativeCore.hear.
 */
package standin;

import com.garmevel.common.exceptions.InvalidProfileException;
import com.garmevel.radius.Receiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Receiver.class)
public class ShadowReceiver {

    /**
     * Empty, so Receiver's own static initializer never runs under Robolectric.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void nativeCreate(String profile) throws InvalidProfileException {
        NativeCore.checkProfile(profile);
    }
}
