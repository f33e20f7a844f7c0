/*
 * Holds a user's ids and e-mail; only the Facebook id can change.
 */
package co.ravesocial.sdk.core;

/**
 * Stand-in for a Rave user: the signed-in account's ids and e-mail.
 */
public class RaveUser
{
    private final String mRaveId;
    private final String mEmail;
    private final String mThirdPartyId;
    private String mFacebookId;

    public RaveUser(String raveId, String email, String thirdPartyId)
    {
        mRaveId = raveId;
        mEmail = email;
        mThirdPartyId = thirdPartyId;
    }

    public String getRaveId()
    {
        return mRaveId;
    }

    public String getEmail()
    {
        return mEmail;
    }

    public String getFacebookId()
    {
        return mFacebookId;
    }

    public void setFacebookId(String facebookId)
    {
        mFacebookId = facebookId;
    }

    public String getThirdPartyId()
    {
        return mThirdPartyId;
    }
}
