/*
 * Checks bfgAgeGateUnityWrapper.ageRequirementHasBeenMet. A call before the settings are read is
 * dropped, and only the first answer after the start is recorded. An underage answer declines the
 * targeted-advertising policy and clears the gdpr_consent_required preference. The answer is
 * reported as three requests: a consent POST, an event GET sent by the queue service, and a
 * telemetry POST. A later Rave login reports the recorded answer again with the new Rave ID.
 */
package com.telvator.bfgunityandroid;

import static com.telvator.bfglib.bfgreporting.ReportingStandIn.awaitRequests;
import static com.telvator.bfglib.bfgreporting.ReportingStandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import co.ravesocial.sdk.RaveSocial;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgreporting.ReportingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import unityhost.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class bfgAgeGateUnityWrapperTest
{
    @Test
    public void theFirstAnswerAfterTheStartIsReportedAndAnUnderageOneDeclinesTargetedAdvertising() throws Exception
    {
        bfgAgeGateUnityWrapper.ageRequirementHasBeenMet(true); // before the settings are read: dropped
        assertFalse(bfgSettings.isInitialized());
        GameServerStandIn server = ReportingStandIn.startApp();
        try
        {
            // The answer given before the start left nothing in the settings.
            assertNull(bfgSettings.get("ageRequirementHasBeenMet"));
            SharedPreferences gdpr = RuntimeEnvironment.getApplication().getSharedPreferences("gdpr", Context.MODE_PRIVATE);
            // The flag is set to true first, so the false read below shows that the underage
            // answer cleared it.
            gdpr.edit().putBoolean("gdpr_consent_required", true).commit();

            bfgAgeGateUnityWrapper.ageRequirementHasBeenMet(false);
            bfgAgeGateUnityWrapper.ageRequirementHasBeenMet(true); // later answers are ignored
            // The second call's true is ignored, so the first answer stays recorded as false.
            assertEquals(false, bfgSettings.get("ageRequirementHasBeenMet"));
            assertTrue(bfgGdprPolicyHelper.didDeclinePolicyControl("THIRDPARTYTARGETEDADVERTISING"));
            assertFalse(gdpr.getBoolean("gdpr_consent_required", true));
            // Sends the queued event GET, which the three-request count below relies on.
            ReportingStandIn.runKTService(9);

            List<GameServerStandIn.Request> requests = awaitRequests(server, 3);
            assertEquals(requests.toString(), 3, requests.size());
            String consent = find(requests, "POST /consent-reporting/mobile/v1/com.telvator.robinhoodlegendsgooglef2p").body;
            assertTrue(consent, consent.contains("\"event\":\"ageRequirementNotMet\"") && consent.contains("\"policyId\":\"00000000-0000-0000-0000-000000000000\""));
            // The false answer goes out with v and l both 0.
            assertTrue(find(requests, "GET /api/v1/").path.contains("&n=age_gate&v=0&l=0&st1=age_gate&"));
            assertTrue(find(requests, "POST /telemetry/custom/v1/").body.contains("\"eventName\":\"age_gate\""));

            // a new Rave ID reports the recorded answer again
            RaveSocial.loginAs("bob@example.org");
            // The login adds a fourth request, a telemetry POST with ageRequirementMet 0 and the
            // current user's Rave ID.
            String again = awaitRequests(server, 4).get(3).body;
            assertTrue(again, again.contains("\"eventName\":\"age_gate\"") && again.contains("\"ageRequirementMet\":0")
                    && again.contains("\"raveId\":\"" + RaveSocial.getCurrentUser().getRaveId() + "\""));
        }
        finally
        {
            // There is no @After here, so the finally block stops the server even when an
            // assertion fails.
            server.stop();
        }
    }
}
