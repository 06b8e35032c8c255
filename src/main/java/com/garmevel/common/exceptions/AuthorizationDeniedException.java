package com.garmevel.common.exceptions;

/**
 *  This exception will be thrown in the event of a failed authentication.
 */
public class AuthorizationDeniedException extends Exception
{
    /**
     * Radius rethrows this type keeping only getMessage(), which is null here.
     */
    public AuthorizationDeniedException()
    {
        super();
    }

    public AuthorizationDeniedException(String message)
    {
        super(message);
    }
}
