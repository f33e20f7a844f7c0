package co.ravesocial.sdk;

import android.content.Context;

/**
 * Stand-in for Rave's localized assets: the app's string resource of that name, else the key.
 */
public class RaveAssetsContext
{
    private static final RaveAssetsContext sInstance = new RaveAssetsContext();

    public static RaveAssetsContext getInstance()
    {
        return sInstance;
    }

    public CharSequence getString(Context context, CharSequence key)
    {
        int id = context.getResources().getIdentifier(key.toString(), "string", context.getPackageName());
        return id != 0 ? context.getString(id) : key;
    }
}
