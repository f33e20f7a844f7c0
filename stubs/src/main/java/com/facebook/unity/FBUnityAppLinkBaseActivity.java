package com.facebook.unity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for Facebook's Unity plug-in activity: it hands the opening link to Unity and finishes.
 */
public class FBUnityAppLinkBaseActivity extends Activity
{
    public static final String UNITY_GAME_OBJECT = "UnityFacebookSDKPlugin";
    public static final String UNITY_METHOD = "OnGetAppLinkComplete";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String link = getIntent() != null ? getIntent().getDataString() : null;
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, link != null ? link : "");
        finish();
    }
}
