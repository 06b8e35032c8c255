package com.garmevel.common.exceptions;

/**
 * This exception is thrown when an invalid profile is used in including subclasses of the GarmevelTone class
 * and in creating a Radius object.
 */
public class InvalidProfileException extends Exception
{
    /**
     * GarmevelTone.setProfile throws this form, so getMessage() returns null for it.
     */
    public InvalidProfileException()
    {
        super();
    }

    public InvalidProfileException(String message)
    {
        super(message);
    }
}
