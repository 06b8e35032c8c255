/*
 * A Cordova plugin that bridges JavaScript calls to the Radius audio-tone SDK. Actions arrive
 * through execute: setup asks for the microphone permission and builds the Radius instance once
 * the permission result arrives, transmit/beacon/clear send through lazily created per-profile
 * transmitters, and tone listeners keep their callbacks open for every received tone. The plugin
 * acts as its own LifecycleOwner, passing Cordova pause/stop/resume events to the SDK. It tears
 * the SDK down on every stop and rebuilds it on resume, registering the kept listeners again.
 * Received tone bytes reach JavaScript as printable ASCII text.
 */
package by.jaltaza.cordova.garmevel;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.garmevel.common.exceptions.InvalidArgumentException;
import com.garmevel.common.exceptions.InvalidProfileException;
import com.garmevel.radius.Radius;
import com.garmevel.radius.Receiver;
import com.garmevel.radius.Tone;
import com.garmevel.radius.Transmitter;
import com.garmevel.radius.exceptions.RadiusDestroyedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GarmevelRadiusPlugin extends CordovaPlugin
        implements LifecycleOwner, Transmitter.TransmitterCallback, Receiver.ReceiverCallback, Radius.ErrorEventCallback {

    private static final String LOG_TAG = "GarmevelRadiusPlugin";

    /**
     * Driven only by the Cordova lifecycle overrides below and handed to the Radius constructor
     * through getLifecycle.
     */
    private final LifecycleRegistry mLifecycleRegistry = new LifecycleRegistry(this);

    /**
     * Matched in onRequestPermissionResult so only the setup request is answered there.
     */
    private final static int REQUEST_RECORD_AUDIO_CODE = 1001;

    /**
     * Each listener's JavaScript callback, kept open and reused for every tone that receiver
     * hears.
     */
    private final Map<Receiver, CallbackContext> receivers = new HashMap<>();
    /**
     * Keyed by profile string, so each profile has at most one transmitter; emptied whenever the
     * SDK is torn down.
     */
    private final Map<String, Transmitter> transmitters = new HashMap<>();

    /**
     * Null until initSdk runs after a setup with a token, and null again after destroySdk.
     */
    private Radius garmevelRadius;
    /**
     * optString gives an empty string rather than null for a missing key, so after any setup call
     * initSdk will try to build Radius.
     */
    private String sdkToken;
    /**
     * Holds the setup call open across the asynchronous permission prompt; a second setup before
     * the answer replaces it.
     */
    private CallbackContext setupCallback;

    /**
     * Returning false for an unknown action lets Cordova report it as invalid. A missing argument
     * throws JSONException from getJSONObject/getString before any action runs.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        if ("setup".equals(action)) {
            this.setup(args.getJSONObject(0), callbackContext);
        }
        else if ("destroy".equals(action)) {
            this.destroy(callbackContext);
        }
        else if ("transmit".equals(action)) {
            this.transmit(args.getString(0), args.getString(1), callbackContext);
        }
        else if ("beacon".equals(action)) {
            this.beacon(args.getString(0), args.getString(1), callbackContext);
        }
        else if ("clear".equals(action)) {
            this.clear(args.getString(0), callbackContext);
        }
        else if ("addToneListener".equals(action)) {
            this.addToneListener(args.getString(0), callbackContext);
        }
        else if ("removeToneListener".equals(action)) {
            this.removeToneListener(args.getString(0), callbackContext);
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * The call is not answered here; onRequestPermissionResult answers it after the user responds.
     */
    private void setup(JSONObject config, CallbackContext callbackContext) {
        sdkToken = config.optString("sdkToken");
        setupCallback = callbackContext;
        PermissionHelper.requestPermission(this, REQUEST_RECORD_AUDIO_CODE, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Clearing receivers after teardown stops later tones reaching JavaScript and keeps initSdk
     * from registering those listeners again.
     */
    private void destroy(CallbackContext callbackContext) {
        destroySdk();
        receivers.clear();

        callbackContext.success();
    }

    /**
     * Runs on Cordova's thread pool, so the SDK call never blocks the calling thread. Any
     * exception from getTransmitter or the SDK goes back as the error message. The message is
     * encoded with the platform default charset.
     */
    private void transmit(String profile, String message, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    getTransmitter(profile).transmit(new Tone(message.getBytes()));

                    callbackContext.success();
                }
                catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Follows the same path as transmit, calling beacon on the profile's transmitter instead.
     */
    private void beacon(String profile, String message, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    getTransmitter(profile).beacon(new Tone(message.getBytes()));

                    callbackContext.success();
                }
                catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * getTransmitter creates and registers a transmitter for an unseen profile, so clearing an
     * unused profile still registers one.
     */
    private void clear(String profile, CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Transmitter transmitter = getTransmitter(profile);

                    if (transmitter != null) {
                        transmitter.clear();
                    }

                    callbackContext.success();
                }
                catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Synchronized because the thread-pool actions can call it at once for the same profile. The
     * map entry is added only after registerTransmitter succeeds, so a failed registration leaves
     * nothing behind.
     */
    private synchronized Transmitter getTransmitter(String profile) throws InvalidProfileException, RadiusDestroyedException, InvalidArgumentException {
        Transmitter transmitter = transmitters.get(profile);

        if (transmitter == null) {
            transmitter = new Transmitter(profile, this);
            garmevelRadius.registerTransmitter(transmitter);

            transmitters.put(profile, transmitter);
        }

        return transmitter;
    }

    /**
     * No result is sent on success; the callback stays unanswered until the first tone. Adding the
     * same profile twice makes two receivers, and removeToneListener removes both.
     */
    private void addToneListener(String profile, CallbackContext callbackContext) {
        try {
            Receiver receiver = new Receiver(profile, this);
            garmevelRadius.registerReceiver(receiver);

            receivers.put(receiver, callbackContext);
        }
        catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
    }

    private void removeToneListener(String profile, CallbackContext callbackContext) {
        // Removes every receiver with a matching profile; iterator.remove avoids a
        // ConcurrentModificationException while walking the key set. The call is answered once,
        // with OK also when no receiver matched.
        Iterator<Receiver> iterator = receivers.keySet().iterator();
        while (iterator.hasNext()) {
            Receiver receiver = iterator.next();
            if (receiver.getProfile().equals(profile)) {
                try {
                    garmevelRadius.unregisterReceiver(receiver);

                    iterator.remove();
                }
                catch (Exception e) {
                    callbackContext.error(e.getMessage());
                    return;
                }
            }
        }
        callbackContext.success();
    }

    /**
     * Radius is built at most once while garmevelRadius is non-null. Every kept receiver and
     * transmitter is then registered, including when Radius already existed. After onStop only
     * receivers remain, because destroySdk empties the transmitters.
     */
    private void initSdk() throws Exception {
        if (sdkToken != null) {
            if (garmevelRadius == null) {
                garmevelRadius = new Radius(this.getLifecycle(), this.cordova.getActivity().getApplicationContext(), sdkToken, this);
            }
        }

        if (garmevelRadius != null) {
            for (Receiver receiver : receivers.keySet()) {
                garmevelRadius.registerReceiver(receiver);
            }

            for (Transmitter transmitter : transmitters.values()) {
                garmevelRadius.registerTransmitter(transmitter);
            }
        }
    }

    /**
     * A RadiusDestroyedException from unregisterAll is only logged, so the rest of the teardown
     * still runs. The transmitters map is emptied; the receivers are kept for the next init to
     * register again, and only the destroy action empties them.
     */
    private synchronized void destroySdk() {
        if (garmevelRadius != null) {
            try {
                garmevelRadius.unregisterAll();
            }
            catch (RadiusDestroyedException exception) {
                exception.printStackTrace();
            }

            garmevelRadius = null;

            transmitters.clear();
        }
    }

    /**
     * An empty grantResults array leaves allowed true, because the loop never runs.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO_CODE) {
            boolean allowed = true;
            for (int result : grantResults) {
                allowed = allowed && result == PackageManager.PERMISSION_GRANTED;
            }

            // With no pending setup, such as a repeated permission callback, there is nothing to
            // answer.
            if (this.setupCallback == null) return;

            if (allowed) {

                try {
                    initSdk();
                    setupCallback.success();
                }
                catch (JSONException e) {
                    setupCallback.error("Invalid setup config");
                }
                catch (Exception e) {
                    setupCallback.error(e.getMessage());
                }
            }
            else {
                setupCallback.error("Permission was not granted");
            }

            // Cleared so a later permission result cannot answer the same setup call twice.
            this.setupCallback = null;
        }
    }


    @Override
    public void onStop() {
        // Paired with destroySdk, so the SDK is torn down whenever the activity stops and rebuilt
        // in onResume, where initSdk registers the kept tone listeners again.
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        destroySdk();
    }

    /**
     * Before any setup sdkToken is null, so initSdk builds nothing. Failures are only logged
     * because no JavaScript call is waiting.
     */
    @Override
    public void onResume(boolean multitasking) {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        try {
            initSdk();
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "initSdk failed in onResume", e);
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onDestroy() {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    public void onStart() {
        mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    public Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    /**
     * The error is only logged; no JavaScript callback is told.
     */
    @Override
    public void onUnauthorizedCallback(String error) {
        Log.d(LOG_TAG, "onUnauthorizedCallback: " + error);
    }

    /**
     * keepCallback leaves the listener's callback open, so each later tone is delivered to it too.
     */
    @Override
    public void onToneReceived(Receiver receiver, Tone tone) {
        String asciiPayload = bytesToPayloadString(tone.getData());

        Log.d(LOG_TAG, "Tone received with ASCII: " + asciiPayload);

        // Null once the destroy action has cleared the map; the tone is then dropped.
        CallbackContext callbackContext = receivers.get(receiver);

        if (callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, asciiPayload);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        }
    }

    @Override
    public void onTransmitComplete(Transmitter transmitter, Tone tone) {
        Log.d(LOG_TAG, "Tone sent with ASCII: " + bytesToPayloadString(tone.getData()));
    }

    @Override
    public void onTransmitterEmpty(Transmitter transmitter) {
        Log.d(LOG_TAG, "Transmitter is now empty");
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, and the joined string is split and
     * parsed back. Printable ASCII (32 to 126) is kept and anything else becomes U+FFFD, the
     * Unicode replacement character. For example, 0x41 gives "41", parsed to 65, then 'A'. The
     * byte (byte)0xC8 masks to 0xC0 >> 4 = 12 and 8, giving "C8", parsed to 200, which is
     * replaced.
     */
    private static String bytesToPayloadString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            byte lowerNybble = (byte) (bytes[i] & 0x0F);
            byte upperNybble = (byte) ((bytes[i] & 0xF0) >> 4);
            stringBuilder.append(nybbleToChar(upperNybble));
            stringBuilder.append(nybbleToChar(lowerNybble));
            stringBuilder.append(" ");
        }

        String[] hexValues = stringBuilder.toString().split(" ");

        StringBuilder asciiBuilder = new StringBuilder();
        for (String hexValue : hexValues) {
            char currentChar = (char) Integer.parseInt(hexValue, 16);
            if (currentChar < 32 || currentChar > 126) {
                // not a printable ASCII character
                asciiBuilder.append((char) 65533);
            }
            else {
                asciiBuilder.append(currentChar);
            }
        }

        return asciiBuilder.toString();
    }

    /**
     * Digits 0 to 9 map to '0' to '9' and 10 to 15 map to 'A' to 'F'; for example, 12 gives 0x41 +
     * 2, which is 'C'.
     */
    private static char nybbleToChar(byte nybble) {
        if (nybble <= 0x9) {
            // 0-9
            return (char) (nybble + 0x30);
        }
        else {
            // A-F
            return (char) (nybble + 0x41 - 0xA);
        }
    }


}
