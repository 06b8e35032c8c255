package com.garmevel.radius;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.garmevel.common.StreamBuilder;
import com.garmevel.common.exceptions.AudioSystemException;
import com.garmevel.common.exceptions.AuthorizationDeniedException;
import com.garmevel.common.exceptions.InvalidArgumentException;
import com.garmevel.common.exceptions.InvalidTokenException;
import com.garmevel.radius.exceptions.RadiusDestroyedException;

import java.io.Serializable;
import java.util.Objects;

//==================================================================================================
//                                              RADIUS
//==================================================================================================

/**
 * Manages the receiver and transmitter instances.
 * Plugs in the platform-dependent components for audio and common functionality.
 */
public class Radius implements LifecycleObserver {

    private long mNativeRadiusPtr = 0;

    static {
        // Loads the native library before any native method of this class can run. Receiver loads
        // the same library, and repeat loads are ignored.
        System.loadLibrary("garmevel-sdk-android");
    }

    public final static String PROFILE_PKAB2 = "pkab2";
    public final static String PROFILE_STANDARD2 = "standard2";
    public final static String PROFILE_PKAB2_WIDEBAND = "pkab2_wideband";
    public final static String PROFILE_STANDARD2_WIDEBAND = "standard2_wideband";
    public final static String PROFILE_COMPRESSION = "compression";


    //==============================================================================================
    //                                              MEMBERS
    //==============================================================================================

    private Common mCommon;
    private AudioSystem mAudioSystem;
    private Lifecycle mLifecycle;
    /**
     * False until nativeCreate succeeds, and again after onStop; the register and unregister
     * methods check it.
     */
    private boolean mUsable;
    private ErrorEventCallback mErrorEventCallback;
    /**
     * These count successful native registrations and together decide the audio mode. None gives
     * IDLE, receivers only give INPUT, transmitters only give OUTPUT, and both give DUPLEX.
     */
    private int mNumReceiversRegistered = 0;
    private int mNumTransmittersRegistered = 0;
    private final Context mContext;

    //==============================================================================================
    //                                   CONSTRUCTORS AND DESTRUCTOR
    //==============================================================================================
    /**
     * Constructor.
     *
     * @param lifecycle The lifecycle of the ViewController that create the Radius object.
     * @param context   The application context.
     * @param token     The JSON Web Token string
     *                  for establishing the length and duration of a session based on the information
     *                  embedded in the token.
     */

    public Radius(@NonNull Lifecycle lifecycle, @NonNull final Context context, @NonNull final String token,
                  @NonNull StreamBuilder outputStreamBuilder,
                  @NonNull StreamBuilder inputStreamBuilder,
                  @NonNull ErrorEventCallback errorEventCallback)
            throws InvalidTokenException, AuthorizationDeniedException, AudioSystemException {
        Objects.requireNonNull(lifecycle);
        Objects.requireNonNull(context);
        Objects.requireNonNull(token);
        Objects.requireNonNull(outputStreamBuilder);
        Objects.requireNonNull(inputStreamBuilder);
        Objects.requireNonNull(errorEventCallback);
        mLifecycle = lifecycle;
        mContext = context;
        mCommon = new Common(context);
        // Built before the native session because nativeCreate receives it.
        mAudioSystem = new AudioSystem(context, outputStreamBuilder.getAudioOutStream());
        try
        {
            nativeShutdown(); // make sure previous allocated idle Radius instances are closed
            mUsable = false;
            // The observer is added before nativeCreate, so ON_STOP still reaches onStop if
            // creation throws.
            mLifecycle.addObserver(this);
            mErrorEventCallback = errorEventCallback;
            nativeCreate(mCommon, token, mAudioSystem, outputStreamBuilder, inputStreamBuilder);
            // Set only after nativeCreate returns, so a failed create leaves the instance
            // unusable.
            mUsable = true;
        }
        catch (InvalidTokenException ex)
        {
            // Each catch rethrows with the message only; the native stack trace and cause are not
            // kept.
            throw new InvalidTokenException(ex.getMessage());
        }
        catch (AuthorizationDeniedException ex)
        {
            throw new AuthorizationDeniedException(ex.getMessage());
        }
        catch (AudioSystemException ex)
        {
            throw new AudioSystemException(ex.getMessage());
        }
    }

    /**
     * Constructor.
     *
     * @param lifecycle The lifecycle of the ViewController that create the Radius object.
     * @param context   The application context.
     * @param token     The JSON Web Token string
     *                  for establishing the length and duration of a session based on the information
     *                  embedded in the token.
     * @param errorEventCallback Callback for receiving error information
     */

    public Radius(@NonNull Lifecycle lifecycle, @NonNull final Context context, @NonNull final String token,
                  @NonNull ErrorEventCallback errorEventCallback)
            throws InvalidTokenException, AuthorizationDeniedException, AudioSystemException {
        // Uses default output and input builders for the given context.
        this(lifecycle, context, token,
                new StreamBuilder(context, StreamBuilder.Direction.OUTPUT),
                new StreamBuilder(context, StreamBuilder.Direction.INPUT),
                errorEventCallback);
    }

    //==============================================================================================
    //                                              PUBLIC METHODS
    //==============================================================================================
    /**
     * Updates the audio stream parameters to make use of with Recorder and Player.
     * Important: After calling this, Receivers and Transmitters for affected profiles will not be
     * available to use - You must unregister those Receivers and Transmitters for the updated profile
     * and re-register them to use them again
     * @param direction        whether to set the input or output stream builder (values accepted: INPUT or OUTPUT)
     * @param streamBuilder    the stream builder to use
     * @throws RadiusDestroyedException Thrown if this Radius instance is not usable
     */
    public void updateStreamBuilder(@NonNull StreamBuilder.Direction direction, @NonNull StreamBuilder streamBuilder) throws RadiusDestroyedException
    {
        Objects.requireNonNull(streamBuilder);
        if (!mUsable)
        {
            throw new RadiusDestroyedException();
        }

        // The mode is read from native code and switched to IDLE while parameters change. It is
        // then restored with setBroadcastVolume true.
        AudioSystem.AudioSystemMode prevSystemMode = mAudioSystem.getMode();
        mAudioSystem.setMode(AudioSystem.AudioSystemMode.IDLE, false);

        if (direction == StreamBuilder.Direction.OUTPUT)
        {
            // Only the output stream is tracked on the Java side, as it is the stream whose volume
            // is forced and restored.
            mAudioSystem.setOutputAudioStream(streamBuilder.getAudioOutStream());
        }

        // Any direction other than INPUT is passed as output, with forRecording false.
        nativeUpdateAudioStreamParameters(direction == StreamBuilder.Direction.INPUT, streamBuilder);
        mAudioSystem.setMode(prevSystemMode, true);
    }

    /**
     * Registers a transmitter with Radius to send tones with its configured profile.
     *
     * @param transmitter A transmitter object.
     * @throws RadiusDestroyedException Thrown if this Radius instance is not usable
     * @throws InvalidArgumentException Thrown if the transmitter has already been registered on another Radius instance,
     *                                  or if a receiver with the same profile is already registered,
     *                                  or if the tone payload is larger than the maximum for the profile.
     */
    public void registerTransmitter(@NonNull Transmitter transmitter) throws InvalidArgumentException, RadiusDestroyedException
    {
        Objects.requireNonNull(transmitter);
        if (!mUsable)
        {
            throw new RadiusDestroyedException();
        }

        try
        {
            boolean registeredSuccessfully = nativeRegisterTransmitter(transmitter);
            if (registeredSuccessfully)
            {
                if (mNumTransmittersRegistered == 0)
                {
                    // Only the first transmitter saves the volume, so the level from before
                    // transmission is what gets restored when output stops. Later transmitters
                    // would otherwise save the forced broadcast volume.
                    mAudioSystem.setSavedVolume(mAudioSystem.getCurrentVolume());

                    if (mNumReceiversRegistered == 0)
                    {
                        mAudioSystem.setMode(AudioSystem.AudioSystemMode.OUTPUT, false);
                    }
                    else
                    {
                        mAudioSystem.setMode(AudioSystem.AudioSystemMode.DUPLEX, false);
                    }

                }
                else if (mNumReceiversRegistered != 0)
                {
                    mAudioSystem.setMode(AudioSystem.AudioSystemMode.DUPLEX, false);
                }
                // Counted only when native registration reports success. A false return leaves
                // counts and mode unchanged.
                mNumTransmittersRegistered++;
            }
        }
        catch (InvalidArgumentException ex)
        {
            throw new InvalidArgumentException(ex.getMessage());
        }

    }

    /**
     * Registers a receiver with Radius to use it's configured profile to hear tones.
     * @throws RadiusDestroyedException Thrown if this Radius instance is not usable
     * @throws InvalidArgumentException Thrown if the receiver has already been registered on another Radius instance,
     *                                  or if a receiver with the same profile is already registered,
     *                                  or if a receiver with the same profile has never been registered on any Radius instance.
     */
    public void registerReceiver(@NonNull Receiver receiver) throws InvalidArgumentException, RadiusDestroyedException
    {
        Objects.requireNonNull(receiver);
        if (!mUsable)
        {
            throw new RadiusDestroyedException();
        }

        try
        {

            boolean registeredSuccessfully = nativeRegisterReceiver(receiver);
            if (registeredSuccessfully)
            {
                // With receivers already present and no transmitters, the mode is already INPUT,
                // so nothing changes.
                if (mNumReceiversRegistered == 0 && mNumTransmittersRegistered == 0)
                {
                    mAudioSystem.setMode(AudioSystem.AudioSystemMode.INPUT, false);
                }
                else if (mNumTransmittersRegistered != 0)
                {
                    mAudioSystem.setMode(AudioSystem.AudioSystemMode.DUPLEX, false);
                }

                mNumReceiversRegistered++;
            }
        }
        catch (InvalidArgumentException ex)
        {
            throw new InvalidArgumentException(ex.getMessage());
        }
    }
    /**
     * Unregisters a Transmitter from this Radius instance, if it was registered on it.
     * @param transmitter transmitter object
     * @throws RadiusDestroyedException Thrown if this Radius instance is not usable
     * @throws InvalidArgumentException Thrown if the transmitter was not previously registered
     */
    public void unregisterTransmitter(@NonNull Transmitter transmitter) throws InvalidArgumentException, RadiusDestroyedException
    {
        Objects.requireNonNull(transmitter);
        if (!mUsable)
        {
            throw new RadiusDestroyedException();
        }

        // With no transmitters counted, the native call is skipped and the method returns without
        // error.
        if (mNumTransmittersRegistered > 0)
        {
            try
            {
                boolean unregisteredSuccessfully = nativeUnregisterTransmitter(transmitter);
                if (unregisteredSuccessfully)
                {
                    mNumTransmittersRegistered--;

                    // The mode drops only when the last transmitter leaves, falling back to INPUT
                    // if receivers remain.
                    if (mNumTransmittersRegistered == 0)
                    {
                        if (mNumReceiversRegistered == 0)
                        {
                            mAudioSystem.setMode(AudioSystem.AudioSystemMode.IDLE, false);
                        }
                        else
                        {
                            mAudioSystem.setMode(AudioSystem.AudioSystemMode.INPUT, false);
                        }
                    }
                }
            }
            catch (InvalidArgumentException ex)
            {
                throw new InvalidArgumentException(ex.getMessage());
            }
        }
    }

    /**
     * Unregisters a Receiver from this Radius instance, if it was registered on it.
     * @param receiver Receiver object
     * @throws RadiusDestroyedException Thrown if this Radius instance is not usable
     * @throws InvalidArgumentException Thrown if the receiver was not previously registered
     */
    public void unregisterReceiver(@NonNull Receiver receiver) throws InvalidArgumentException, RadiusDestroyedException
    {
        Objects.requireNonNull(receiver);
        if (!mUsable)
        {
            throw new RadiusDestroyedException();
        }

        // With no receivers counted, the native call is skipped and the method returns without
        // error.
        if (mNumReceiversRegistered > 0)
        {
            try
            {
                boolean unregisteredSuccessfully = nativeUnregisterReceiver(receiver);
                if (unregisteredSuccessfully)
                {
                    mNumReceiversRegistered--;

                    // The mode drops only when the last receiver leaves, falling back to OUTPUT if
                    // transmitters remain.
                    if (mNumReceiversRegistered == 0)
                    {
                        if (mNumTransmittersRegistered == 0)
                        {
                            mAudioSystem.setMode(AudioSystem.AudioSystemMode.IDLE, false);
                        }
                        else
                        {
                            mAudioSystem.setMode(AudioSystem.AudioSystemMode.OUTPUT, false);
                        }
                    }
                }
            }
            catch (InvalidArgumentException ex)
            {
                throw new InvalidArgumentException(ex.getMessage());
            }
        }
    }

    /**
     * Unregister all receivers and transmitters from this Radius instance. No more listening and no more sending tones.
     * @throws RadiusDestroyedException Thrown if this Radius instance is not usable
     */
    public void unregisterAll() throws RadiusDestroyedException
    {
        if (!mUsable)
        {
            throw new RadiusDestroyedException();
        }
        nativeUnregisterAll();
        // Counts are reset whatever native code unregistered, and the mode returns to IDLE.
        mNumReceiversRegistered = 0;
        mNumTransmittersRegistered = 0;
        mAudioSystem.setMode(AudioSystem.AudioSystemMode.IDLE, false);
    }

    /**
     * Check if a profile is valid.
     */
    static boolean profileIsValid(@NonNull String profile)
    {
        Objects.requireNonNull(profile);
        // Null is rejected here rather than passed to native code.
        return nativeProfileIsValid(profile);
    }

    public interface ErrorEventCallback extends Serializable {
        void onUnauthorizedCallback(String error);
    }


    /**
     * Sets the transmission volume.
     *
     * @param percent the percent (0-100) of the system's media volume as max level to use for tone transmission (affects all
     *                Transmitter instances).
     */
    public void setTransmissionVolume(int percent) throws InvalidArgumentException, RadiusDestroyedException
    {
        if (!mUsable)
        {
            throw new RadiusDestroyedException();
        }
        // Bounds are inclusive; 0 sets the broadcast volume to zero.
        if (percent < 0 || percent > 100)
        {
            throw new InvalidArgumentException("Transmission volume must be between 0 and 100 percent");
        }

        double modifierValue = percent / 100.0;

        int maxVolumeForCurrentStream = mAudioSystem.getMaxVolume();

        // Example: a stream maximum of 15 at 50 percent gives 7.5, rounded up to 8. The scale is
        // getMaxVolume, so on the Pixel 3 XL 100 percent means 75 percent of the stream.
        int newSpecifiedVolume = (int) Math.ceil(maxVolumeForCurrentStream * modifierValue);

        // While transmitting, the new value is applied on the next volume check tick.
        mAudioSystem.setBroadcastVolume(newSpecifiedVolume);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() throws Throwable {
        // Pending tones are cleared before switching to IDLE and shutting down native state.
        mCommon.clearPendingTx();
        mAudioSystem.setMode(AudioSystem.AudioSystemMode.IDLE, false);
        nativeShutdown();
        // After this the instance cannot be reused. The register methods throw
        // RadiusDestroyedException, and a new Radius is needed. It stops observing, so a later
        // ON_STOP of the same lifecycle does not reach it again.
        mAudioSystem = null;
        mUsable = false;
        mLifecycle.removeObserver(this);
    }

    // =============================================================================================
    //                                     NATIVE DECLARATIONS
    // =============================================================================================
    private native void nativeCreate(@NonNull Object common, @NonNull String token, @NonNull Object audioSystem, @NonNull Object outputStreamBuilder, @NonNull Object inputStreamBuilder)
            throws InvalidTokenException, AuthorizationDeniedException, AudioSystemException;

    private static native boolean nativeProfileIsValid(@NonNull String profile);

    private native void nativeShutdown();
    private native boolean nativeRegisterTransmitter(@NonNull Object transmitter) throws InvalidArgumentException;
    private native boolean nativeRegisterReceiver(@NonNull Object receiver) throws InvalidArgumentException;
    private native boolean nativeUnregisterTransmitter(@NonNull Object transmitter) throws InvalidArgumentException;
    private native boolean nativeUnregisterReceiver(@NonNull Object receiver) throws InvalidArgumentException;
    private native void nativeUnregisterAll();
    private native void nativeUpdateAudioStreamParameters(boolean forRecording, @NonNull Object streamBuilder);


    public static String getVersion()
    {
        // Hard-coded; keep in step with Common.getPlatformSdkVersion.
        return "1.2.0";
    }
}
