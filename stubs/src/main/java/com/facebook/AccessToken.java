/*
 * Keeps the current token only in a static field, unlike Facebook's SDK, which also caches it on
 * disk.
 */
package com.facebook;

import java.util.Date;
import java.util.Set;

/**
 * Stand-in for Facebook's sign-in token (a sign-in service is not rebuilt here).
 */
public class AccessToken
{
    private static AccessToken sCurrent = null;

    private final String mToken;
    private final String mUserId;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String token, String userId, Set<String> permissions, Date expires)
    {
        mToken = token;
        mUserId = userId;
        mPermissions = permissions;
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token)
    {
        sCurrent = token;
    }

    public String getToken()
    {
        return mToken;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public Date getExpires()
    {
        return mExpires;
    }

    public Set<String> getPermissions()
    {
        return mPermissions;
    }
}
