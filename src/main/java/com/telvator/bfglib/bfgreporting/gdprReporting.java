package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

/**
 * Reports consent events (shown, accepted, declined, age gate answers) to the consent server.
 */
public class gdprReporting
{
    private static final gdprReporting sInstance = new gdprReporting();

    public static gdprReporting getInstance()
    {
        return sInstance;
    }

    /**
     * POSTs the policy id and event with the install's bfgudid, the Rave ID and the time (s) on
     * the background thread.
     */
    public void reportEvent(String policyId, String event)
    {
        String url = bfgUtils.replaceURLKeywords(bfgSettings.getString("bfg_gdpr_server", bfgConsts.BFGCONST_GDPR_URL_DOMAIN), null, bfgConsts.BFGCONST_GDPR_REPORTING_EVENT_PATH, null);
        Hashtable<String, Object> report = new Hashtable<String, Object>();
        report.put("policyId", policyId);
        report.put("event", event);
        report.put("bfgudid", bfgUtils.bfgUDID());
        report.put("raveId", bfgRaveInternal.sharedInstance().nonNullRaveId());
        report.put("timestamp", bfgTimeManager.adjustedNowMs() / bfgConsts.MILLISECONDS_PER_SECOND);
        bfgReporting.postJsonInBackground(url, bfgSettings.writeToJSON(report), false);
    }
}
