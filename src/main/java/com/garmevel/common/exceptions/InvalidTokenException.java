package com.garmevel.common.exceptions;

/**
 * This exception will be thrown in the event of the token being invalid.
 * This can be attributed to the token being malformed or not being signed properly.
 */
public class InvalidTokenException extends Exception
{
    /**
     * Radius rethrows this type keeping only getMessage(), which is null here.
     */
    public InvalidTokenException()
    {
        super();
    }

    public InvalidTokenException(String message)
    {
        super(message);
    }
}
