package com.garmevel.common.exceptions;

/**
 * This exception is thrown when an invalid sample rate is supplied for when the audio system
 * initialises the audio subsystems.
 */
public class InvalidSampleRateException extends Exception
{
    /**
     * This form leaves getMessage() null, so callers that show the message get nothing.
     */
    public InvalidSampleRateException()
    {
        super();
    }

    public InvalidSampleRateException(String message)
    {
        super(message);
    }
}
