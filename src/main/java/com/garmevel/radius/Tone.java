package com.garmevel.radius;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.garmevel.common.exceptions.InvalidTonePayloadException;

import java.util.Objects;

//==================================================================================================
//                                              TONE
//==================================================================================================

/*
 * A GARMEVEL tone carrying a payload of bytes. Transmitters send it and receivers hand it over
 * when one is heard.
 */

public class Tone extends GarmevelTone {

    //==============================================================================================
    //                                              MEMBERS
    //==============================================================================================

    private byte[] mData;

    //==============================================================================================
    //                                              CONSTRUCTORS
    //==============================================================================================

    /**
     * Constructor.
     *
     * @param data The payload; it must hold at least one byte.
     */
    public Tone(@NonNull byte[] data) throws InvalidTonePayloadException {
        Objects.requireNonNull(data);
        if (data.length == 0)
        {
            throw new InvalidTonePayloadException("Tone payload must not be empty");
        }
        mData = data;
    }

    /**
     * Reads the payload after the profile that GarmevelTone reads, matching writeToParcel.
     */
    protected Tone(Parcel in)
    {
        super(in);
        mData = in.createByteArray();
    }

    /**
     * Returns the payload of this tone.
     *
     * @return The payload bytes.
     */
    public byte[] getData() { return mData; }

    //==============================================================================================
    //                                           IMPLEMENTED METHODS
    //==============================================================================================

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(mData);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<Tone> CREATOR = new Parcelable.Creator<Tone>()
    {
        @Override
        public Tone createFromParcel(Parcel in)
        {
            return new Tone(in);
        }

        @Override
        public Tone[] newArray(int size)
        {
            return new Tone[size];
        }
    };
}
