package com.telvator.bfglib.bfgGdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class bfgGdprPolicyHelper {
    private static final String TAG = bfgGdprPolicyHelper.class.getSimpleName();

    private static boolean sSettingsLoaded = false;
    private static boolean sModuleIsEnabled = true;

    private static boolean sUsingSamplePolicies = false;

    private static boolean sHasGivenFirstLaunchConsent = false;
    private static boolean sUseSamplePolicies = false;

    /**
     * Reads the "gdpr" settings at most once per process.
     */
    static void loadSettings() {
        // only load once per session
        if (sSettingsLoaded) {
            return;
        }

        // Set before parsing, so settings that fail to parse are not retried this session and the
        // defaults below stay in place.
        sSettingsLoaded = true;

        try {
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> gdprRaw = (Hashtable<String, Object>) bfgSettings.get("gdpr");

            if (gdprRaw != null) {
                boolean gdprIsDisabledInDebug = parseGdprIsDisabledInDebug(gdprRaw);
                sModuleIsEnabled = !gdprIsDisabledInDebug;

                if (sModuleIsEnabled) {
                    sUseSamplePolicies = parseGdprUseSamplePolicies(gdprRaw);
                }
            }
        } catch (Exception ex) {
            // invalid settings: just use defaults here
            bfgLog.w(TAG, String.format("Exception (%s) while attempting to load GDPR settings; using defaults", ex.getMessage()));
            sModuleIsEnabled = true;
            sUseSamplePolicies = false;
        }

        // Copied once here. Later reporting checks use this copy.
        sUsingSamplePolicies = sUseSamplePolicies;
    }

    private static boolean parseGdprIsDisabledInDebug(Hashtable<String, Object> gdprRaw) {
        boolean gdprIsDisabled = false;

        gdprRaw.get("isDisabledInDebug");

        return gdprIsDisabled;
    }

    private static boolean parseGdprUseSamplePolicies(Hashtable<String, Object> gdprRaw) {
        boolean shouldUseSamplePolicies = false;

        Object useSamplePoliciesRaw = gdprRaw.get("useSamplePolicies");

        if (useSamplePoliciesRaw != null) {
            shouldUseSamplePolicies = false;

            if (shouldUseSamplePolicies) {
                bfgLog.debug(TAG, "Using sample policies instead of live policy list");
            }
        }
        return shouldUseSamplePolicies;
    }

    /**
     * Also false while the user is recorded as not meeting the age requirement, which suppresses
     * first-launch consent.
     */
    static boolean moduleIsEnabled() {
        return sModuleIsEnabled && bfgAgeGate.ageRequirementHasBeenMet();
    }

    static boolean moduleIsDisabled() {
        return !sModuleIsEnabled;
    }
    static boolean useSamplePolicies() {
        return sUseSamplePolicies;
    }

    private static final String LAST_SHOWN_KEY = "gdpr_last_shown_policy";
    private static final String COMPLETED_KEY_PREFIX = "gdpr_id_";
    private static final String CONSENT_REQUIRED_KEY = "gdpr_consent_required";

    /**
     * Get the current list of controls that are enabled for the user based on their accepted
     * consents.
     *
     * @return List of enabled controls for the current user
     */
    @NonNull
    public static ArrayList<String> getAcceptedPolicyControls() {
        // Returns an empty list before bfgManager has a base context, even when the module is
        // disabled.
        Context context = getApplicationContext();

        if (context == null) {
            bfgLog.e(TAG, "Unable to load accepted policy controls - context is null");
            return new ArrayList<String>();
        }

        // With the module disabled, stored prefs are ignored and the third-party advertising
        // control is reported as accepted.
        if (sModuleIsEnabled) {
            return loadPolicyControlsFromPrefs("gdpr_accepted_policy_controls");
        }
        else {
            return defaultThirdPartyAdvertisingPolicies();
        }
    }

    /**
     * Get the current list of controls that are not enabled for the user based on their declined
     * consents.
     *
     * @return List of declined controls for the current user
     */
    @NonNull
    public static ArrayList<String> getDeclinedPolicyControls() {
        //No 'null' checks needed - the value of 'context' checked inside 'loadPolicyControlsFromPrefs'
        if (sModuleIsEnabled) {
            // With the module disabled, nothing is ever reported as declined.
            return loadPolicyControlsFromPrefs("gdpr_declined_policy_controls");
        }
        else {
            return new ArrayList<String>();
        }
    }

    /**
     * Check to see if the user has accepted the provided control.
     *
     * @param control The control string to check for configuration
     * @return Whether or not the user has accepted the control via consent
     */
    public static boolean didAcceptPolicyControl(@Nullable String control) {
        return getAcceptedPolicyControls().contains(control);
    }

    public static boolean didDeclinePolicyControl(@Nullable String control) {
        return getDeclinedPolicyControls().contains(control);
    }

    /**
     * Mark a policy as accepted by the current user. This setter helper method
     * calls the gdpr reporting library to send the event
     *
     * @param id ID of the policy that the user has accepted
     * @param controls List of controls that are associated with this policy
     */
    static void markPolicyAsAccepted(@NonNull String id, @Nullable ArrayList<String> controls) {
        // A null id returns here without writing anything.
        if (bfgAssert.nullParameter(id)) {
            return;
        }

        markPolicyAsAccepted(id, controls, true);
    }

    /**
     * The id is marked completed even when controls is null or empty. In that case the control
     * lists are left unchanged.
     */
    static void markPolicyAsAccepted(String id, ArrayList<String> controls, boolean reportEvent) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save policy consent - context is null");
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The completed flag makes getUncompletedPolicyList skip this policy and
        // hasAnUncompletedPolicy return false for it.
        editor.putBoolean(COMPLETED_KEY_PREFIX + id, true);
        editor.apply();

        if (controls != null && !controls.isEmpty()) {
            markPolicyControls(controls, true);
        }

        if (reportEvent) {
            if (!sUsingSamplePolicies) {
                gdprReporting.getInstance().reportEvent(id, "accepted");
            }
            else {
                bfgLog.debug(TAG, "Not reporting policy acceptance - using sample policies");
            }
        }
    }

    /**
     * Mark a policy as declined by the current user. This setter helper method
     * calls the gdpr reporting library to send the event
     *
     * @param id ID of the policy that the user has declined
     * @param controls List of controls that are associated with this policy
     */
    static void markPolicyAsDeclined(@NonNull String id, @NonNull ArrayList<String> controls) {
        markPolicyAsDeclined(id, controls, true);
    }

    /**
     * The id is marked completed exactly as on acceptance. Only the control lists and the reported
     * event differ.
     */
    static void markPolicyAsDeclined(@NonNull String id, @NonNull ArrayList<String> controls, boolean fireNotification) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to save policy consent - context is null");
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(COMPLETED_KEY_PREFIX + id, true);
        editor.apply();

        if (!controls.isEmpty()) {
            markPolicyControls(controls, false);
        }

        if (fireNotification && !sUsingSamplePolicies) {
            gdprReporting.getInstance().reportEvent(id, "declined");
        } else {
            bfgLog.debug(TAG, "Not reporting policy rejection - using sample policies");
        }
    }

    /**
     * Calculate the correct list of marked and unmarked policy controls for the
     * provided list
     *
     * @param controls List of controls which should be moved to the accepted or declined list
     */
    static void markPolicyControls(@NonNull ArrayList<String> controls, boolean accept) {
        ArrayList<String> toAdd;
        ArrayList<String> toRemove;
        String saveKey;
        String removeKey;
        // The lists come from the getters, so with the module disabled they start from the
        // defaults rather than from stored prefs.
        if (accept) {
            toAdd = getAcceptedPolicyControls();
            toRemove = getDeclinedPolicyControls();

            saveKey = "gdpr_accepted_policy_controls";
            removeKey = "gdpr_declined_policy_controls";
        } else {
            toAdd = getDeclinedPolicyControls();
            toRemove = getAcceptedPolicyControls();

            saveKey = "gdpr_declined_policy_controls";
            removeKey = "gdpr_accepted_policy_controls";
        }

        for (int i = 0; i < controls.size(); ++i) {
            String control = controls.get(i);
            toRemove.remove(control);
            if (!toAdd.contains(control)) {
                toAdd.add(control);
            }
        }

        // Both lists are always rewritten, even when nothing was removed from the opposite list.
        savePolicyControlsToPrefs(toAdd, saveKey);
        savePolicyControlsToPrefs(toRemove, removeKey);
    }

    /**
     * Save a provided controls list into preferences
     *
     * @param controls The list of controls to save into preferences
     */
    private static void savePolicyControlsToPrefs(@NonNull ArrayList<String> controls, @NonNull String prefsKey) {
        JSONArray controlsJSON = new JSONArray();
        for (String control : controls) {
            controlsJSON.put(control);
        }

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to save policy controls - context is null");
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stored as a JSON array string, which loadPolicyControlsFromPrefs reads back.
        editor.putString(prefsKey, controlsJSON.toString());
        editor.apply();
    }

    /**
     * Load serialized controls from preferences as an ArrayList of control strings
     *
     * @return ArrayList of controls as strings, or an empty list if no preferences exist
     */
    @NonNull
    private static ArrayList<String> loadPolicyControlsFromPrefs(@NonNull String prefsKey) {
        ArrayList<String> acceptedPolicyControls = new ArrayList<String>();

        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.e(TAG, "Unable to load policy controls - context is null");
            return acceptedPolicyControls;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        // A missing key yields "[]", so an empty list.
        String serializedControls = sharedPref.getString(prefsKey, "[]");

        try {
            JSONArray json = new JSONArray(serializedControls);
            for (int i = 0; i < json.length(); ++i) {
                acceptedPolicyControls.add(json.getString(i));
            }
        } catch (JSONException e) {
            // On a parse failure, the entries read before the failure are still returned.
            bfgLog.e(TAG, "Unable to parse serialized policy controls");
        }

        return acceptedPolicyControls;
    }

    /**
     * Mark a policy as shown. This is used so that we reshow the last known policy in case of error or forced close
     *
     * @param id id of the policy that was shown
     */
    static void markPolicyAsShown(@NonNull String id) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to save policy show - context is null");
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString(LAST_SHOWN_KEY, id);
        editor.apply();

        if (!sUsingSamplePolicies) {
            gdprReporting.getInstance().reportEvent(id, "shown");
        } else {
            bfgLog.debug(TAG, "Not reporting policy shown - using sample policies");
        }
    }

    @Nullable
    static Context getApplicationContext() {
        Context baseContext = bfgManager.getBaseContext();
        return baseContext != null ? baseContext.getApplicationContext() : null;
    }

    @Nullable
    static String getLastShownPolicyId() {
        Context context = getApplicationContext();

        if (context == null) {
            bfgLog.w(TAG, "Unable to get last shown policy ID - context is null");
            return null;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        return sharedPref.getString(LAST_SHOWN_KEY, null);
    }

    /**
     * True only when a policy was shown and never marked accepted or declined.
     */
    static boolean hasAnUncompletedPolicy() {
        String policyId = getLastShownPolicyId();
        return (policyId != null && !hasCompletedPolicy(policyId));
    }

    static boolean isConsentRequired() {
        // On the first launch session this returns true once per process and stores the
        // requirement. Later calls read the stored flag.
        if (bfgAppUtils.isFirstLaunchSession() && !sHasGivenFirstLaunchConsent && moduleIsEnabled()) {
            sHasGivenFirstLaunchConsent = true;
            setConsentRequired(true);
            return true;
        }

        Context context = getApplicationContext();

        if (context == null) {
            bfgLog.w(TAG, "Unable to check if consent is required - context is null");
            return false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        // While the user is recorded as underage this is false, whatever the stored flag says.
        return bfgAgeGate.ageRequirementHasBeenMet() && sharedPref.getBoolean(CONSENT_REQUIRED_KEY, false);
    }

    static void setConsentRequired(boolean required) {
        Context context = getApplicationContext();

        if (context == null) {
            bfgLog.w(TAG, "Unable to set consent required - context is null");
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean(CONSENT_REQUIRED_KEY, required);
        editor.apply();
    }

    /**
     * Wipes all stored GDPR consent data.
     */
    static void clearGdprConsents() {
        Context context = getApplicationContext();

        if (context == null) {
            bfgLog.w(TAG, "Unable to clear GDPR consents - context is null");
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Removes everything in the "gdpr" prefs, including the last shown policy and the
        // consent-required flag. sHasGivenFirstLaunchConsent is not reset.
        editor.clear().apply();
    }

    /**
     * Merges into the existing state rather than replacing it. Null or empty arguments leave that
     * part unchanged.
     */
    static void setGdprConsents(@Nullable Vector<String> completedPolicies,
                                @Nullable Vector<String> acceptedControls,
                                @Nullable Vector<String> declinedControls,
                                @Nullable String lastShownPolicy)
    {
        Context context = getApplicationContext();

        if (context == null) {
            bfgLog.w(TAG, "Unable to set GDPR consents - context is null");
            return;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (completedPolicies != null) {
            for (String policyId : completedPolicies) {
                editor.putBoolean(COMPLETED_KEY_PREFIX + policyId, true);
            }
        }

        if (lastShownPolicy != null) {
            editor.putString(LAST_SHOWN_KEY, lastShownPolicy);
        }

        // Completed ids and the last shown policy are written in one edit, before the control
        // lists are updated.
        editor.apply();

        if (acceptedControls != null && !acceptedControls.isEmpty()) {
            markControlsVector(acceptedControls, true);
        }
        // Declined controls are applied after accepted ones, so a control present in both vectors
        // ends up declined.
        if (declinedControls != null && !declinedControls.isEmpty()) {
            markControlsVector(declinedControls, false);
        }
    }

    private static void markControlsVector(@NonNull Vector<String> controlsVector, boolean areAccepted) {
        if (controlsVector == null || controlsVector.isEmpty()) {
            return;
        }

        ArrayList<String> controlsArr = new ArrayList<>();
        for (String s : controlsVector) {
            controlsArr.add(s);
        }
        markPolicyControls(controlsArr, areAccepted);
    }

    /**
     * Returns false when there is no context, so callers then treat the policy as not completed.
     */
    private static boolean hasCompletedPolicy(@NonNull String id) {
        Context context = getApplicationContext();
        if (context == null) {
            bfgLog.w(TAG, "Unable to check policy consent - context is null");
            return false;
        }

        SharedPreferences sharedPref = context.getSharedPreferences("gdpr", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(COMPLETED_KEY_PREFIX + id, false);
    }

    /**
     * Check a list of GDPRDialogConfig objects and filter out policies that the user has
     * already completed. This list is used to make sure a user only sees the policies
     * that are new to them.
     *
     * @param allDialogConfigs List of all the available dialog config objects containing the policies
     * @return Fully filtered list of all the policies the user needs to see
     */
    @NonNull
    static Vector<bfgGdprConfig.bfgGdprPolicyConfig> getUncompletedPolicyList(
            @NonNull ArrayList<bfgGdprConfig.bfgGdprPolicyConfig> allDialogConfigs) {
        // Keeps the input order of the configs.
        Vector<bfgGdprConfig.bfgGdprPolicyConfig> unacceptedPolicies = new Vector<>();

        for (bfgGdprConfig.bfgGdprPolicyConfig config : allDialogConfigs) {
            if (!hasCompletedPolicy(config.id)) {
                unacceptedPolicies.add(config);
            }
        }

        return unacceptedPolicies;
    }

    static boolean hasOptionalPolicies(@NonNull ArrayList<bfgGdprConfig.bfgGdprPolicyConfig> policyConfigs) {
        for (bfgGdprConfig.bfgGdprPolicyConfig policyConfig : policyConfigs) {
            if (policyConfig.config.optional) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list on each call, so callers may modify it.
     */
    static ArrayList<String> defaultThirdPartyAdvertisingPolicies() {
        ArrayList<String> controls = new ArrayList<>();
        controls.add("THIRDPARTYTARGETEDADVERTISING");
        return controls;
    }
}
