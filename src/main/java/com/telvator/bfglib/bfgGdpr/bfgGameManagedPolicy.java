/*
 * Turns a single on/off choice for targeted advertising into a consent decision for one fixed
 * policy ID and the default third-party advertising controls, then tells the GDPR manager that
 * policies are completed. The one-argument overload passes false, so no consent event is reported.
 */
package com.telvator.bfglib.bfgGdpr;

import android.os.Bundle;

import com.telvator.bfglib.NSNotification;

public class bfgGameManagedPolicy {
    private static final String TAG = bfgGameManagedPolicy.class.getSimpleName();

    public static void enableTargetedAdvertising(boolean enabled) {
        enableTargetedAdvertising(enabled, false);
    }

    /**
     * Accepting or declining records the policy as completed and moves the controls into the
     * matching accepted or declined list.
     */
    public static void enableTargetedAdvertising(boolean enabled, boolean shouldReportEvent) {
            if (enabled) {
                acceptPolicy(shouldReportEvent);
            } else {
                declinePolicy(shouldReportEvent);
            }

            // Runs after either branch.
            bfgGdprManager.getInstance().on_policies_completed(new NSNotification());
    }

    private static void acceptPolicy(boolean shouldReportEvent) {
        bfgGdprPolicyHelper.markPolicyAsAccepted("00000000-0000-0000-0000-000000000000",
                bfgGdprPolicyHelper.defaultThirdPartyAdvertisingPolicies(), shouldReportEvent);
    }

    private static void declinePolicy(boolean shouldReportEvent) {
        bfgGdprPolicyHelper.markPolicyAsDeclined("00000000-0000-0000-0000-000000000000",
                bfgGdprPolicyHelper.defaultThirdPartyAdvertisingPolicies(), shouldReportEvent);
    }

    private static Bundle buildBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("policy_id", "00000000-0000-0000-0000-000000000000");
        bundle.putSerializable("controls", bfgGdprPolicyHelper.defaultThirdPartyAdvertisingPolicies());
        return bundle;
    }
}
