/*
 * Stand-in for the native methods of Radius in libgarmevel-sdk-android, the maker's native core,
 * which can't be had here; registered in src/test/resources/robolectric.properties. The session
 * state lives in NativeCore. The token is a licence: the maker's licence server is not rebuilt,
 * and its stand-in here refuses every token.
 */
package standin;

import com.garmevel.common.exceptions.AuthorizationDeniedException;
import com.garmevel.common.exceptions.InvalidArgumentException;
import com.garmevel.common.exceptions.InvalidTokenException;
import com.garmevel.radius.Radius;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.regex.Pattern;

@Implements(Radius.class)
public class ShadowRadius {

    /** Three dot-separated base64url parts, as a JSON Web Token has. */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");

    @RealObject
    private Radius realRadius;

    /**
     * Empty, so Radius's own static initializer never runs under Robolectric.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void nativeCreate(Object common, String token, Object audioSystem,
                                Object outputStreamBuilder, Object inputStreamBuilder)
            throws InvalidTokenException, AuthorizationDeniedException {
        if (!TOKEN.matcher(token).matches()) {
            throw new InvalidTokenException("The SDK token is empty or malformed");
        }
        if (!licenceServerGrants(token)) {
            String error = "The licence server refused the SDK token";
            Radius.ErrorEventCallback callback = ReflectionHelpers.getField(realRadius, "mErrorEventCallback");
            callback.onUnauthorizedCallback(error);
            throw new AuthorizationDeniedException(error);
        }
    }

    /** The maker's licence server: its stand-in refuses every token. */
    protected boolean licenceServerGrants(String token) {
        return false;
    }

    @Implementation
    protected void nativeShutdown() {
        NativeCore.shutdown();
    }

    @Implementation
    protected boolean nativeRegisterTransmitter(Object transmitter) throws InvalidArgumentException {
        return NativeCore.register(realRadius, transmitter);
    }

    @Implementation
    protected boolean nativeRegisterReceiver(Object receiver) throws InvalidArgumentException {
        return NativeCore.register(realRadius, receiver);
    }

    @Implementation
    protected boolean nativeUnregisterTransmitter(Object transmitter) throws InvalidArgumentException {
        return NativeCore.unregister(realRadius, transmitter);
    }

    @Implementation
    protected boolean nativeUnregisterReceiver(Object receiver) throws InvalidArgumentException {
        return NativeCore.unregister(realRadius, receiver);
    }

    @Implementation
    protected void nativeUnregisterAll() {
        NativeCore.unregisterAll(realRadius);
    }

    /** The core changes stream parameters only while its streams are stopped. */
    @Implementation
    protected void nativeUpdateAudioStreamParameters(boolean forRecording, Object streamBuilder) {
        if (NativeCore.mode() != 0) {
            throw new IllegalStateException("Audio streams are running");
        }
    }

    /**
     * Lifecycle finds @OnLifecycleEvent on both Radius.onStop and Robolectric's copy of it; this
     * empty one lets the real body run once.
     */
    @Implementation
    protected void onStop() {
    }
}
