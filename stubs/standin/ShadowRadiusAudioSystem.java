/*
 * Stand-in for the native methods of com.garmevel.radius.AudioSystem in libgarmevel-sdk-android,
 * the maker's native core, which can't be had here. The core keeps the mode and reports it back
 * through sendStatusBroadcast, as its JNI side does.
 */
package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "com.garmevel.radius.AudioSystem")
public class ShadowRadiusAudioSystem {

    @RealObject
    private Object realAudioSystem;

    @Implementation
    protected int nativeSetMode(int mode, boolean setBroadcastVolume) {
        NativeCore.setMode(mode);
        ReflectionHelpers.callInstanceMethod(realAudioSystem, "sendStatusBroadcast",
                ClassParameter.from(int.class, mode));
        return 0;
    }

    @Implementation
    protected int nativeGetMode() {
        return NativeCore.mode();
    }
}
