package com.garmevel.radius;

import androidx.annotation.NonNull;

import com.garmevel.common.exceptions.InvalidProfileException;

import java.io.Serializable;
import java.util.Objects;

//==================================================================================================
//                                              RECEIVER
//==================================================================================================

/*
 * Encapsulates the underlying listening & hearing functionality for a receiver.
 * Must be registered on a Radius instance via the 'registerReceiver' function to hear tones.
 *
 * A Receiver uses a profile, which it is created with and which it uses to hear tones.
 */

public class Receiver {

    //==============================================================================================
    //                                              NATIVE LOADING
    //==============================================================================================

    static {
        // Loaded here as well as in Radius, so nativeCreate works even if a Receiver is built
        // before any Radius. A repeated load of the same library is ignored.
        System.loadLibrary("garmevel-sdk-android");
    }

    //==============================================================================================
    //                                              MEMBERS
    //==============================================================================================

    private long mNativeReceiverPtr = 0;
    private String mProfile;
    private ReceiverCallback mCallback;

    //==============================================================================================
    //                                              CONSTRUCTOR
    //==============================================================================================

    /**
     * Constructor.
     *
     * @param profile  The GARMEVEL receiver protocol profile.
     * @param callback The receiver callback interface.
     */
    public Receiver(@NonNull String profile, @NonNull ReceiverCallback callback)
            throws InvalidProfileException {
        // Both arguments are checked before any native work starts.
        Objects.requireNonNull(profile);
        Objects.requireNonNull(callback);

        try
        {
            // An unknown profile makes native creation throw InvalidProfileException, and no
            // fields are set.
            nativeCreate(profile);
            mProfile = profile; // set only if native create succeeded
            // Like mProfile, the callback is kept only after native creation succeeds.
            mCallback = callback;
        }
        catch (InvalidProfileException ex)
        {
            // Rethrown with the message only; the original stack trace is dropped.
            throw new InvalidProfileException(ex.getMessage());
        }
    }

    /**
     * Returns the protocol assigned to this receiver.
     *
     * @return The protocol.
     */
    public String getProfile() { return mProfile; }

    // =================================================================================================================
    // |                                                  Callbacks                                                    |
    // =================================================================================================================

    public interface ReceiverCallback extends Serializable {
        /**
         * Callback for receiving notifications about received tones.
         *
         * @param receiver The receiver instance that received the Tone.
         * @param tone     The GARMEVEL tone that has been heard.
         */
        void onToneReceived(Receiver receiver, Tone tone);
    }

    // =================================================================================================================
    // |                                                   Native                                                      |
    // =================================================================================================================

    private native void nativeCreate(@NonNull String profile) throws InvalidProfileException;
    private native void nativeShutdown();
}
