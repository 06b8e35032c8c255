package com.garmevel.common.exceptions;

/**
 * This exception is thrown if invalid arguments are passed into a function.
 * This also occurs if there is an error parsing the arguments.
 */
public class InvalidArgumentException extends Exception
{
    /**
     * Radius rethrows this type keeping only getMessage(), which is null here.
     */
    public InvalidArgumentException()
    {
        super();
    }

    public InvalidArgumentException(String message)
    {
        super(message);
    }
}
