/*
 * Holds the device identifiers and tracking flags gathered once by the constructor, and turns them
 * into JSON with toJsonString. Gson consults two exclusion strategies there:
 * bfgDeviceInfoExclusionStrat drops advertising and AppsFlyer fields that are unavailable at
 * serialization time, and an inline strategy always drops hmid. The builder does not enable
 * expose-only filtering, so unannotated private fields such as pushEnabled are written too.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.DeepLinkAttribution.DeepLinkAttributionMgr;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.security.NoSuchAlgorithmException;

public class bfgDeviceInfoParams {
    private static final String TAG = "bfgDeviceInfoParams";
	
	@Expose
	@SerializedName("googleAdvertisingId")
	public String googleAdvertisingId;
	
	@Expose
	@SerializedName("googleAdvertisingEnabled")
	public int googleAdvertisingEnabled;

	@Expose
	@SerializedName("amazonAdvertisingId")
	public String amazonAdvertisingId;

	@Expose
	@SerializedName("amazonAdvertisingEnabled")
	public int amazonAdvertisingEnabled;
	
	@Expose
	@SerializedName("raveId")
	public String raveId;
	
	@Expose
	@SerializedName("volatileRaveId")
    public String volatileRaveId;
	
	@Expose
	@SerializedName("bfgudid")
	public String bfgudid;

	@Expose
	@SerializedName("hmid")
	public String hmid;

	@Expose
	@SerializedName("androidId")
	public String androidId;

    @SerializedName("pushEnabled")
	private int pushEnabled;

	@SerializedName("appsFlyerId")
    private String appsFlyerId;

	@SerializedName(DEVINFO_APPS_FLYER_KEY)
	private String appsFlyerKey = null;

	public static final String DEVINFO_APPS_FLYER_ID = "appsFlyerId";
	public static final String DEVINFO_APPS_FLYER_KEY = "appsFlyerKey";

	@SerializedName(DEVINFO_THIRD_PARTY_TRACKING_ENABLED)
	private int thirdPartyTrackingEnabled;
	public static final String DEVINFO_THIRD_PARTY_TRACKING_ENABLED = "thirdPartyTrackingEnabled";

	/**
	 * Only one advertising id is stored. Google wins whenever its id is non-null, and Amazon is
	 * read only when Google's is null. The opted-out checks map to enabled flags as opted out to 0
	 * and opted in to 1.
	 */
	public bfgDeviceInfoParams() {
	    if(bfgUtils.googleAid() != null) {
			googleAdvertisingId = bfgUtils.googleAid();
			googleAdvertisingEnabled = bfgUtils.googleOptedOutOfAds() ? 0 : 1;
		} else if (bfgUtils.amazonAid() != null) {
			amazonAdvertisingId = bfgUtils.amazonAid();
			amazonAdvertisingEnabled = bfgUtils.amazonOptedOutOfAds() ? 0 : 1;
		} else {
			bfgLog.e("bfgManager", "No Advertising Ids available for device info parameters");
		}

		raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
		bfgudid = bfgUtils.bfgUDID();
		hmid = bfgRaveInternal.sharedInstance().hmid();
		// If SHA-1 is unavailable, androidId stays null, and Gson's default of leaving out null
		// fields drops it from the JSON.
		try {
			androidId = bfgUtils.sha1StringAsHex(bfgUtils.getUniqueIdentifier());
		} catch (NoSuchAlgorithmException e) {
			bfgLog.e(TAG, "No such algorithm exception SHA1 encoding unique identifier.");
			e.printStackTrace();
		}

        pushEnabled = bfgPushManager.areNotificationsEnabled() ? 1 : 0;

        appsFlyerId = DeepLinkAttributionMgr.getInstance().getVendorDeviceId("AppsFlyer");
		appsFlyerKey = DeepLinkAttributionMgr.getInstance().getDeveloperKey("AppsFlyer");
		// This is 1 unless the policy was explicitly declined, so a policy that has not yet been
		// answered still yields 1.
		thirdPartyTrackingEnabled = (!bfgGdprPolicyHelper.didDeclinePolicyControl("THIRDPARTYTARGETEDADVERTISING")) ? 1 : 0;
	}
	
	public String toJsonString() {
		GsonBuilder gsonBuilder = new GsonBuilder();
        // Gson skips a field when any registered strategy returns true. hmid is therefore filled
        // by the constructor but never appears in the output. Static fields such as TAG and the
        // name constants are excluded by Gson's default modifier rule, not by these strategies.
        Gson gson = gsonBuilder.setExclusionStrategies(new bfgDeviceInfoExclusionStrat(), new ExclusionStrategy() {
            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }

            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                if (f.getName().equalsIgnoreCase("hmid"))
                    return true;

                return false;
            }
        }).create();
		// Exclusion is decided at this call, so a change in attribution or consent state since
		// construction affects which fields appear.
		return gson.toJson(this);
	}
}
