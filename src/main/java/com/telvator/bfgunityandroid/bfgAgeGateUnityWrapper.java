/*
 * Passes the adultRequired flag unchanged to bfgAgeGate.ageRequirementHasBeenMet and adds no
 * logic.
 */
package com.telvator.bfgunityandroid;

import com.telvator.bfglib.bfgGdpr.bfgAgeGate;

public class bfgAgeGateUnityWrapper
{
    public static void ageRequirementHasBeenMet(boolean adultRequired)
    {
        bfgAgeGate.ageRequirementHasBeenMet(adultRequired);
    }
}
