package co.ravesocial.sdk;

/**
 * Stand-in for the Rave sign-in service's error: a message with a numeric code.
 */
public class RaveException extends Exception
{
    private final int mErrorCode;

    public RaveException(int errorCode, String message)
    {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }
}
