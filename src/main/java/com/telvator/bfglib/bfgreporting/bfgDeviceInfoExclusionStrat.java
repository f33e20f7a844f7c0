/*
 * Decides during Gson serialization which fields of bfgDeviceInfoParams are written. It re-reads
 * the live advertising ids and the AppsFlyer attribution state, and skips any field whose value is
 * unavailable. Fields of other classes are not skipped by this strategy.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * This class is used by {@link bfgDeviceInfoParams}. It filters out, at the time of serialization, the
 * advertising and AppsFlyer fields whose values are not available.
 */
public class bfgDeviceInfoExclusionStrat implements ExclusionStrategy {
    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        //FIXME: Is there a better way of checking?
        if (f.getDeclaringClass() == bfgDeviceInfoParams.class)
        {
            // A field is kept only when every nested test passes; otherwise control falls through
            // to return true. Names are matched by substring, so the Google id and its enabled
            // flag go together. For example, with an empty Google id and a set Amazon id, both
            // Google fields are skipped.
            if (!TextUtils.isEmpty(bfgUtils.amazonAid()) || !f.getName().contains("amazon"))
                    if (!TextUtils.isEmpty(bfgUtils.googleAid()) || !f.getName().contains("google"))
                        if (!f.getName().equalsIgnoreCase(bfgDeviceInfoParams.DEVINFO_APPS_FLYER_ID) || (DeepLinkAttributionMgr.getInstance().isEnabled() && !TextUtils.isEmpty(DeepLinkAttributionMgr.getInstance().getVendorDeviceId("AppsFlyer"))))
                            if (!f.getName().equalsIgnoreCase(bfgDeviceInfoParams.DEVINFO_APPS_FLYER_KEY) || (DeepLinkAttributionMgr.getInstance().isEnabled() && !TextUtils.isEmpty(DeepLinkAttributionMgr.getInstance().getVendorDeviceId("AppsFlyer")) && !TextUtils.isEmpty(DeepLinkAttributionMgr.getInstance().getDeveloperKey("AppsFlyer")) && !bfgGdprManager.getInstance().isConsentRequired() && bfgManager.didAcceptPolicyControl("THIRDPARTYTARGETEDADVERTISING")))
                                return false;
            return true;
        }
        return false;
    }
}
