package co.ravesocial.sdk.login;

import co.ravesocial.sdk.RaveException;

/**
 * Stand-in for the Rave sign-in service's login status callback.
 */
public interface RaveLoginStatusListener
{
    enum RaveLoginStatus { LOGGED_IN, LOGGED_OUT, ERROR }

    void onLoginStatusChanged(RaveLoginStatus status, RaveException exception);
}
