package com.garmevel.radius;

import android.os.Parcel;
import android.os.Parcelable;

import com.garmevel.common.exceptions.InvalidProfileException;

/*
 * Abstract base class for GARMEVEL tones.
 *
 * It holds the profile the tone uses. As a base class it contains a constant for each profile.
 */

abstract class GarmevelTone implements Parcelable {
    static final String PROFILE_STANDARD       = "standard";
    static final String PROFILE_COMPRESSION    = "compression";
    static final String PROFILE_PRECISION_KAB  = "pkab";
    static final String PROFILE_DIFFERENTIAL_KAB = "dkab";
    static final String PROFILE_ECTOR_1        = "ector_1";
    static final String PROFILE_ECTOR_2        = "ector_2";

    String mProfile;

    String getProfile()
    {
        return mProfile;
    }

    void setProfile(String profile) throws InvalidProfileException {
        // check if profile is supported
        if (Common.getMaxPayloadSizeBytes(profile) == 0) {
            // A maximum payload of zero bytes is how an unsupported profile is detected.
            throw new InvalidProfileException();
        }

        // Kept only once the check passes, so a rejected profile leaves the tone unchanged.
        mProfile = profile;
    }
    //==============================================================================================
    //                                               CONSTRUCTORS
    //==============================================================================================

    protected GarmevelTone()
    {

    }

    /**
     * Validation calls native code, so the native library must already be loaded.
     */
    protected GarmevelTone(String profile) throws InvalidProfileException {
        setProfile(profile);
    }

    /**
     * Reads the profile as the first field, matching writeToParcel, and runs no validation.
     * Subclasses must read their own fields after it in the order they write them.
     */
    protected GarmevelTone(Parcel in)
    {
        mProfile = in.readString();
    }
    //==============================================================================================
    //                                           IMPLEMENTED METHODS
    //==============================================================================================

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mProfile);
    }
}
