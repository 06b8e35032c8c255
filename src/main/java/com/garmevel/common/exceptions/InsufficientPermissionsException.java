package com.garmevel.common.exceptions;

/**
 * This exception is thrown if the Radius object is initialised without the
 * correct microphone permissions granted by the user.
 */
public class InsufficientPermissionsException extends Exception
{
    /**
     * This form leaves getMessage() null, so callers that show the message get nothing.
     */
    public InsufficientPermissionsException()
    {
        super();
    }

    public InsufficientPermissionsException(String message)
    {
        super(message);
    }
}
