package com.telvator.bfgunityandroid;

import android.os.Bundle;

import com.telvator.bfglib.bfgManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity: Unity's player with the library started beneath it.
 */
public class BFGUnityPlayerActivity extends UnityPlayerActivity
{
    private static BFGUnityPlayerActivity sCurrentInstance = null;

    public static BFGUnityPlayerActivity currentInstance()
    {
        return sCurrentInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sCurrentInstance = this;
        bfgManager.initializeWithActivity(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        bfgManager.activityResumed(this);
    }

    @Override
    protected void onPause()
    {
        bfgManager.activityPaused(this);
        super.onPause();
    }
}
