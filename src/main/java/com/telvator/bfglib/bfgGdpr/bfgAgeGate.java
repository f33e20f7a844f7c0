package com.telvator.bfglib.bfgGdpr;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;

public class bfgAgeGate {

    private static final String TAG = bfgAgeGate.class.getSimpleName();
    private static final String SETTING_AGE_REQUIREMENTS_MET = "ageRequirementHasBeenMet";

    /**
     * Reports the user's submitted age requirement state. Only the first call is processed.
     *
     * @param requirementsAreMet The state of the user's age requirements.
     */
    public static void ageRequirementHasBeenMet(boolean requirementsAreMet) {
        // Before the SDK is initialized the call is dropped and nothing is recorded, so a later
        // call after initialization still counts as the first.
        if (!bfgSettings.isInitialized()) {
            bfgLog.w(TAG, "Attempt to use AgeGate before the SDK is initialized. Ignoring setting.");
            return;
        }

        // Only the first answer is kept. Once the setting exists, later calls change neither the
        // stored state nor the tracking policy.
        if (firstAgeGateReporting()) {
            String policyIdMarker = "00000000-0000-0000-0000-000000000000";
            gdprReporting.getInstance().reportEvent(policyIdMarker, requirementsAreMet ? "ageRequirementMet" : "ageRequirementNotMet");
            // Tracking is changed only when the user is underage. An of-age answer leaves any
            // earlier third-party advertising choice as it was.
            if (!requirementsAreMet) {
                setThirdPartyTracking(requirementsAreMet);
            }

            // Saved after the tracking change, so during that change ageRequirementHasBeenMet()
            // still returns its default of true.
            setAgeGateReporting(requirementsAreMet);
            // Must follow setAgeGateReporting, because it reads the value just saved and logs
            // nothing while the setting is unset.
            logAgeGateSegmentationEvent();
        } else {
            bfgLog.debug(TAG, "Age requirement was previously processed. New settings are ignored.");
        }
    }

    /**
     * Checks whether or not the user meets the game's age requirements.
     * @return <code>true</code> if the user has met age requirements, <code>false</code> otherwise
     */
    public static boolean ageRequirementHasBeenMet() {
        // Defaults to true, so a user who never passed through the age gate is treated as of age.
        return bfgSettings.getBoolean(SETTING_AGE_REQUIREMENTS_MET, true);
    }

    /**
     * Logs the recorded age gate result as a custom event.
     */
    public static void logAgeGateSegmentationEvent() {
        // Null until an age answer has been recorded. In that case no event is sent.
        Boolean ageGate = (Boolean) bfgSettings.get(SETTING_AGE_REQUIREMENTS_MET, null);
        if (ageGate != null) {
            Hashtable<String, Object> eventData = new Hashtable<String, Object>();
            eventData.put("ageRequirementMet", ageGate ? 1 : 0);
            bfgGameReporting.sharedInstance().logCustomEvent("age_gate", 0, 0, "age_gate", null, null, eventData);
        }
    }

    /**
     * Records the user's age gate state in settings.
     * @param requirementsAreMet whether the user is of age or not.
     */
    private static void setAgeGateReporting(boolean requirementsAreMet) {
        bfgSettings.set(SETTING_AGE_REQUIREMENTS_MET, requirementsAreMet);
        bfgSettings.write();
    }

    /**
     * Determines whether or not the age requirement state has been recorded yet.
     * @return <code>true</code> if no age requirement state has been recorded.
     */
    private static boolean firstAgeGateReporting() {
        // The setting's absence, not its value, marks the first report. A stored false still
        // counts as already reported.
        return bfgSettings.get(SETTING_AGE_REQUIREMENTS_MET) == null;
    }

    /**
     * If the user is of age, we enable third-party targeted-advertising.
     * When they are not of age, we disable third-party targeted-advertising.
     * @param requirementsAreMet whether or not the user has met age requirements.
     */
    private static void setThirdPartyTracking(boolean requirementsAreMet) {
        bfgLog.debug(TAG, String.format("Age requirement has %sbeen met; Third Party Targeted Advertising %s.",
                requirementsAreMet ? "" : "NOT ", requirementsAreMet ? "enabled" : "disabled"));

        // Passes false so no accepted or declined event is reported here; the caller reports its
        // own age gate event.
        bfgGameManagedPolicy.enableTargetedAdvertising(requirementsAreMet, false);
    }
}
