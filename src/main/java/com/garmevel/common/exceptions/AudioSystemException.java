package com.garmevel.common.exceptions;

/**
 * This exception is thrown when there are issues with the Android Audio System while initialising
 * the AudioSystem object.
 */
public class AudioSystemException extends Exception
{
    /**
     * Radius rethrows this type keeping only getMessage(), which is null here.
     */
    public AudioSystemException()
    {
        super();
    }

    public AudioSystemException(String message)
    {
        super(message);
    }
}
