/*
 * Holds one cross-sell list entry as Gson binds it from the keys placementName and ccsButton, with
 * a check that both parts are usable.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Placement {

    @SerializedName("placementName")
    @Expose
    private String placementName;
    @SerializedName("ccsButton")
    @Expose
    private CcsButton ccsButton;

    public String getPlacementName() {
        return placementName;
    }

    public CcsButton getCcsButton() {
        return ccsButton;
    }

    /**
     * Valid only with a non-empty placement name and a present, valid button.
     */
    boolean jsonIsValid() {
        // Short-circuits, so ccsButton.jsonIsValid runs only when the button is present.
        return !TextUtils.isEmpty(placementName) &&
                ccsButton != null && ccsButton.jsonIsValid();
    }
}
