/*
 * Stand-in for the native methods of com.garmevel.radius.Common in libgarmevel-sdk-android, the
 * maker's native core, which can't be had here.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.garmevel.radius.Common")
public class ShadowCommon {

    /** 0 for a profile the core doesn't know. */
    @Implementation
    protected static int getMaxPayloadSizeBytes(String profile) {
        return NativeCore.maxPayload(profile);
    }

    /** Drops the pending tones of every transmitter. */
    @Implementation
    protected void clearPendingTx() {
        NativeCore.clearPendingTx();
    }
}
