/*
 * Checks that bfgGameManagedPolicy.enableTargetedAdvertising moves THIRDPARTYTARGETEDADVERTISING
 * between bfgGdprPolicyHelper's declined and accepted lists. It also checks that both lists, and
 * the consent-required flag, are written to the "gdpr" shared preferences. The activity is built
 * after serve, so the settings point at the server before the library starts.
 */
package com.telvator.bfglib.bfgGdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.telvator.bfgunityandroid.BFGUnityPlayerActivity;

import com.telvator.bfglib.StandInStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bfgGameManagedPolicyTest
{
    @Test
    public void targetedAdvertisingMovesBetweenTheKeptListsAndEndsTheConsentFlow() throws Exception
    {
        StandInStart.serve();
        Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        // Consent is first marked required, so the false read below shows the answer cleared the
        // flag.
        bfgGdprPolicyHelper.setConsentRequired(true);

        bfgGameManagedPolicy.enableTargetedAdvertising(false);
        assertEquals(List.of("THIRDPARTYTARGETEDADVERTISING"), bfgGdprPolicyHelper.getDeclinedPolicyControls());
        assertEquals(List.of(), bfgGdprPolicyHelper.getAcceptedPolicyControls());
        // getBoolean defaults to true here, so a missing key would also fail the check.
        assertFalse(prefs.getBoolean("gdpr_consent_required", true));

        bfgGameManagedPolicy.enableTargetedAdvertising(true);
        assertEquals(List.of("THIRDPARTYTARGETEDADVERTISING"), bfgGdprPolicyHelper.getAcceptedPolicyControls());
        assertEquals(List.of(), bfgGdprPolicyHelper.getDeclinedPolicyControls());
        // kept in the app's preferences for the next launch
        assertEquals("[\"THIRDPARTYTARGETEDADVERTISING\"]", prefs.getString("gdpr_accepted_policy_controls", null));
        // Both lists are stored as JSON array strings, and the emptied declined list is kept as
        // "[]" rather than removed.
        assertEquals("[]", prefs.getString("gdpr_declined_policy_controls", null));
    }
}
