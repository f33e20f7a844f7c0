package com.telvator.bfglib.bfgCrossSellButton;

import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAssert;

import java.util.Hashtable;

/**
 * Reports what happens to cross-sell buttons as custom events, each carrying the button's
 * placement name, the location it was last reported in and the channel that showed its ad.
 */
class CsbReporting {

    static final String EVENT_BUTTON_SHOWN = "csb_button_shown";
    static final String EVENT_BUTTON_CLICKED = "csb_button_clicked";
    static final String EVENT_AD_SHOWN = "csb_ad_shown";

    void reportButtonShown(CsbButton button) {
        report(EVENT_BUTTON_SHOWN, button);
    }

    void reportButtonClicked(CsbButton button) {
        report(EVENT_BUTTON_CLICKED, button);
    }

    void reportAdShown(CsbButton button) {
        report(EVENT_AD_SHOWN, button);
    }

    private void report(String eventName, CsbButton button) {
        if (bfgAssert.nullParameter(button, "button")) {
            return;
        }
        // A Hashtable holds no null values, so missing ones are left out.
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("placementName", button.getPlacementName());
        if (button.locationReported != null) {
            data.put("location", button.locationReported);
        }
        if (button.channelSourceId != null) {
            data.put("channelSourceId", button.channelSourceId);
        }
        bfgReporting.sharedInstance().logCustomEvent(eventName, data);
    }
}
