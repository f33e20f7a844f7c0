/*
 * Holds the runtime state of one cross-sell button: its placement name, image URL, animation
 * settings and a local cached image URI. Public flags track whether it is displayed, clicked,
 * whitelisted or obsolete. The constructor resets those flags through initProperties. toJson turns
 * the cached image URI and the animation settings into a small JSON object string.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import android.text.TextUtils;
import android.webkit.URLUtil;

class CsbButton
{
	private static final String TAG = CsbButton.class.getSimpleName();

    static final String ANIMATION_TYPE_NONE = "none";

    public String channelSourceId;
    public boolean currentlyDisplayed;
    public boolean wasClicked;
    public boolean isInWhiteList;
    public boolean isObsolete;
    /**
     * initProperties does not touch hasCachedPlacement or locationReported, so a reset keeps their
     * values.
     */
    public boolean hasCachedPlacement;
    public String locationReported = null;

    private String placementName;
    private String imageSourceUrl;
    private String animationType;
    private int animationFrequency;
	private String cachedImageUri = null;

    CsbButton(String placementName, String imageSourceUrl, String animationType, int animationFrequency)
    {
        this.placementName = placementName;
        this.imageSourceUrl = imageSourceUrl;
        this.animationType = animationType;
        this.animationFrequency = animationFrequency;
        initProperties();
    }
    
    //Getters and Setters ---------
    String getPlacementName() {
    	return placementName;
    }
    
    void setImageSourceUrl(String url) {
    	imageSourceUrl = url;
    }
    
    String getImageSourceUrl() {
    	return imageSourceUrl;
    }
    
    void setAnimationType(String animation) {
    	animationType = animation;
    }
    
    String getAnimationType() {
    	return animationType;
    }
    
    void setAnimationFrequency(int frequency) {
    	animationFrequency = frequency;
    }
    
    int getAnimationFrequency() {
    	return animationFrequency;
    }
    
	String getCachedImageUri() {
		return cachedImageUri;
	}

	void setCachedImageUri(String newUri) {
		cachedImageUri = newUri;
	}
    
    void initProperties()
    {
        currentlyDisplayed = false;
        wasClicked = false;
        // A new or reset button starts whitelisted, with the display, click and obsolete flags
        // false and no channel source id.
        isInWhiteList = true;
        isObsolete = false;
        channelSourceId = null;
    }

    String getImageFileName()
    {
        // An empty or null URL gives an empty name. Otherwise URLUtil.guessFileName uses the last
        // path segment, e.g. a URL ending in /img/btn.png gives btn.png.
        String fileName = "";
        if (!TextUtils.isEmpty(imageSourceUrl)) {
            fileName = URLUtil.guessFileName(imageSourceUrl, null, null);
        }
        return fileName;
    }

    String toJson()
    {
        // The imageSourceUri key carries the cached URI, not imageSourceUrl. Strings go in as-is
        // between quotes, so a null cached URI prints as "null", e.g. { "imageSourceUri": "null",
        // "animationType": "none", "animationFrequency": 0 }.
        return String.format("{ \"imageSourceUri\": \"%s\", \"animationType\": \"%s\", \"animationFrequency\": %d }",
                cachedImageUri, animationType, animationFrequency);
    }
}
