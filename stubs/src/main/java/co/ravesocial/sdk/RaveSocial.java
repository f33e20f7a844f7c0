/*
 * Keeps one signed-in user and its listeners in static fields. loginAs and logOut change the user
 * and call each listener at once on the calling thread. connectTo succeeds only for "Facebook"
 * after initialize and sign-in, faking the link with a random id and token.
 */
package co.ravesocial.sdk;

import co.ravesocial.sdk.core.RaveUser;
import co.ravesocial.sdk.login.RaveLoginStatusListener;
import co.ravesocial.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import android.content.Context;

import com.facebook.AccessToken;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Rave sign-in service (a sign-in service is not rebuilt here). It keeps one
 * current user; loginAs and logOut play the sign-in screen for the host example and the tests.
 */
public class RaveSocial
{
    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_NO_USER = 2;
    public static final int ERROR_UNKNOWN_PLUGIN = 3;
    public static final int ERROR_LOGIN = 4;

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final SecureRandom sRandom = new SecureRandom();

    private static boolean sInitialized = false;
    private static RaveUser sCurrentUser = null;
    private static final List<RaveLoginStatusListener> sListeners = new ArrayList<RaveLoginStatusListener>();

    public static final UsersManager usersManager = new UsersManager();

    public static class UsersManager
    {
        public RaveUser getCurrent()
        {
            return sCurrentUser;
        }
    }

    public static void initialize(Context context)
    {
        sInitialized = true;
    }

    public static boolean isInitialized()
    {
        return sInitialized;
    }

    public static RaveUser getCurrentUser()
    {
        return sCurrentUser;
    }

    public static void addLoginStatusListener(RaveLoginStatusListener listener)
    {
        if (!sListeners.contains(listener))
        {
            sListeners.add(listener);
        }
    }

    public static void loginAs(String email)
    {
        if (email == null || email.isEmpty())
        {
            notifyListeners(RaveLoginStatus.ERROR, new RaveException(ERROR_LOGIN, "An e-mail address is required"));
            return;
        }
        sCurrentUser = new RaveUser(UUID.randomUUID().toString().replace("-", ""), email, UUID.randomUUID().toString());
        notifyListeners(RaveLoginStatus.LOGGED_IN, null);
    }

    public static void logOut()
    {
        sCurrentUser = null;
        notifyListeners(RaveLoginStatus.LOGGED_OUT, null);
    }

    public static void connectTo(String pluginKey, RaveCompletionListener listener)
    {
        if (!sInitialized)
        {
            listener.onComplete(new RaveException(ERROR_NOT_INITIALIZED, "Rave is not initialized"));
        }
        else if (sCurrentUser == null)
        {
            listener.onComplete(new RaveException(ERROR_NO_USER, "No user is signed in"));
        }
        else if (!"Facebook".equals(pluginKey))
        {
            listener.onComplete(new RaveException(ERROR_UNKNOWN_PLUGIN, "Unknown plugin: " + pluginKey));
        }
        else
        {
            // The masked nextLong modulo 9000000000 lies in 0..8999999999, so the id is always a
            // 10-digit number from 1000000000 to 9999999999.
            String userId = Long.toString(1000000000L + (sRandom.nextLong() & Long.MAX_VALUE) % 9000000000L);
            sCurrentUser.setFacebookId(userId);
            AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId,
                    new HashSet<String>(Arrays.asList("public_profile", "email")), new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS)));
            listener.onComplete(null);
        }
    }

    private static void notifyListeners(RaveLoginStatus status, RaveException exception)
    {
        for (RaveLoginStatusListener listener : new ArrayList<RaveLoginStatusListener>(sListeners))
        {
            listener.onLoginStatusChanged(status, exception);
        }
    }
}
