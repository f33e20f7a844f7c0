/*
 * Gson model for a button's animation type and frequency, with a check of the parsed values.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class Animation {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("frequency")
    @Expose
    private Integer frequency;

    public String getType() {
        return type;
    }

    public int getFrequency() {
        return (frequency != null) ? frequency.intValue() : 0;
    }

    boolean jsonIsValid() {
        // Type must be non-empty. Type "none" allows frequency to be absent or 0. Any other type
        // requires a frequency. Frequency is never negative.
        return !TextUtils.isEmpty(type) &&
                (type.equals("none") || frequency != null) &&
                (!type.equals("none") || frequency == null || frequency.intValue() == 0) &&
                (frequency == null || frequency.intValue() >= 0);
    }
}
