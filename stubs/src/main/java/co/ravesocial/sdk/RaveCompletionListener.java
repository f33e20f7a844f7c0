package co.ravesocial.sdk;

/**
 * Stand-in for the Rave sign-in service's completion callback: a null exception means success.
 */
public interface RaveCompletionListener
{
    void onComplete(RaveException exception);
}
