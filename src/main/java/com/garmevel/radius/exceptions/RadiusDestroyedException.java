package com.garmevel.radius.exceptions;

/**
 * This exception is thrown when a Radius instance is used after it has been shut down, or before
 * its session was created.
 */
public class RadiusDestroyedException extends Exception
{
    /**
     * Radius throws this form, so getMessage() returns null for it.
     */
    public RadiusDestroyedException()
    {
        super();
    }
}
