/*
 * Gson model for one cross-sell button: an image URL plus its animation.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

class CcsButton {

    @SerializedName("imageSourceURL")
    @Expose
    private String imageSourceURL;
    @SerializedName("animation")
    @Expose
    private Animation animation;

    public String getImageSourceURL() {
        return imageSourceURL;
    }

    public Animation getAnimation() {
        return animation;
    }

    boolean jsonIsValid() {
        // Valid only if the image URL is non-empty and the animation is present and itself valid.
        return !TextUtils.isEmpty(imageSourceURL) &&
                animation != null && animation.jsonIsValid();
    }
}
