package com.garmevel.common.exceptions;

/**
 * This exception is thrown when there is an error attempting to create a Tone object
 * because the payload is invalid.
 */
public class InvalidTonePayloadException extends Exception
{
    /**
     * This form leaves getMessage() null, so callers that show the message get nothing.
     */
    public InvalidTonePayloadException()
    {
        super();
    }

    public InvalidTonePayloadException(String message)
    {
        super(message);
    }
}
