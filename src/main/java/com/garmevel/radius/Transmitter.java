package com.garmevel.radius;

import androidx.annotation.NonNull;

import com.garmevel.common.exceptions.InvalidArgumentException;
import com.garmevel.common.exceptions.InvalidProfileException;

import java.io.Serializable;
import java.util.Objects;

//==================================================================================================
//                                              TRANSMITTER
//==================================================================================================

/*
 * Encapsulates the underlying sending functionality for a transmitter.
 * Must be registered on a Radius instance via the 'registerTransmitter' function to send tones.
 *
 * A Transmitter uses a profile, which it is created with and which it uses to send tones.
 */

public class Transmitter {

    //==============================================================================================
    //                                              NATIVE LOADING
    //==============================================================================================

    static {
        // Loaded here as well as in Radius and Receiver; a repeated load of the same library is
        // ignored.
        System.loadLibrary("garmevel-sdk-android");
    }

    //==============================================================================================
    //                                              MEMBERS
    //==============================================================================================

    private String mProfile;
    private TransmitterCallback mCallback;

    //==============================================================================================
    //                                              CONSTRUCTOR
    //==============================================================================================

    /**
     * Constructor.
     *
     * @param profile  The GARMEVEL transmitter protocol profile.
     * @param callback The transmitter callback interface.
     */
    public Transmitter(@NonNull String profile, @NonNull TransmitterCallback callback)
            throws InvalidProfileException {
        Objects.requireNonNull(profile);
        Objects.requireNonNull(callback);

        try
        {
            // An unknown profile makes native creation throw InvalidProfileException, and no
            // fields are set.
            nativeCreate(profile);
            mProfile = profile;
            mCallback = callback;
        }
        catch (InvalidProfileException ex)
        {
            throw new InvalidProfileException(ex.getMessage());
        }
    }

    //==============================================================================================
    //                                              PUBLIC METHODS
    //==============================================================================================

    /**
     * Sends a tone once with this transmitter's profile.
     *
     * @param tone The tone to send.
     * @throws InvalidArgumentException Thrown if the payload is larger than the maximum for the profile.
     */
    public void transmit(@NonNull Tone tone) throws InvalidArgumentException {
        Objects.requireNonNull(tone);
        nativeTransmit(tone);
    }

    /**
     * Sends a tone repeatedly with this transmitter's profile until clear is called.
     *
     * @param tone The tone to send.
     * @throws InvalidArgumentException Thrown if the payload is larger than the maximum for the profile.
     */
    public void beacon(@NonNull Tone tone) throws InvalidArgumentException {
        Objects.requireNonNull(tone);
        nativeBeacon(tone);
    }

    /**
     * Stops the beacon and drops the tones still pending on this transmitter.
     */
    public void clear() {
        nativeClear();
    }

    // =================================================================================================================
    // |                                                  Callbacks                                                    |
    // =================================================================================================================

    public interface TransmitterCallback extends Serializable {
        /**
         * Callback for notifications about sent tones.
         *
         * @param transmitter The transmitter instance that sent the Tone.
         * @param tone        The GARMEVEL tone that has been sent.
         */
        void onTransmitComplete(Transmitter transmitter, Tone tone);

        /**
         * Callback for the notification that the transmitter has no more tones to send.
         *
         * @param transmitter The transmitter instance that is now empty.
         */
        void onTransmitterEmpty(Transmitter transmitter);
    }

    // =================================================================================================================
    // |                                                   Native                                                      |
    // =================================================================================================================

    private native void nativeCreate(@NonNull String profile) throws InvalidProfileException;
    private native void nativeTransmit(@NonNull Object tone) throws InvalidArgumentException;
    private native void nativeBeacon(@NonNull Object tone) throws InvalidArgumentException;
    private native void nativeClear();
}
