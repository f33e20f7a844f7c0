package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import co.ravesocial.sdk.RaveSocial;
import co.ravesocial.sdk.core.RaveUser;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgSettings;

/**
 * The Rave ID of the current user, kept in settings so it is known before Rave is up and after a
 * logout.
 */
public class CachedRaveIds
{
    private static final CachedRaveIds sInstance = new CachedRaveIds();

    public static CachedRaveIds getInstance()
    {
        return sInstance;
    }

    /**
     * @return the current Rave user's ID, else the kept one, else null
     */
    public synchronized String getCurrentRaveId()
    {
        RaveUser user = RaveSocial.isInitialized() ? RaveSocial.getCurrentUser() : null;
        String keptRaveId = bfgSettings.getString(bfgConsts.BFGCONST_RAVE_ID, null);
        if (user != null && !TextUtils.isEmpty(user.getRaveId()))
        {
            if (!user.getRaveId().equals(keptRaveId))
            {
                bfgSettings.set(bfgConsts.BFGCONST_RAVE_ID, user.getRaveId());
                bfgSettings.write();
            }
            return user.getRaveId();
        }
        return keptRaveId;
    }
}
