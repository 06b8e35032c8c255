/*
 * Stand-in for the device's audio: Robolectric reports no output frames per buffer, so
 * AudioManager.getProperty(PROPERTY_OUTPUT_FRAMES_PER_BUFFER) is null and StreamBuilder can't be
 * made. This device reports a frame count.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = android.media.AudioSystem.class, isInAndroidSdk = false)
public class ShadowDeviceAudioSystem extends ShadowAudioSystem {

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        // Fixed here, unlike Android, which reports the device's own count.
        return 192;
    }
}
