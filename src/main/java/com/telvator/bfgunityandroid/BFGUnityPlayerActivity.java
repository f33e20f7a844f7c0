package com.telvator.bfgunityandroid;

import android.content.Intent;
import android.os.Bundle;

import co.ravesocial.sdk.RaveSocial;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.deeplinking.bfgDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeepLinkTracker;
import com.telvator.bfgunityandroid.notifications.delegates.BfgRaveLoginStatusListener;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's launcher activity: Unity's player with the library started beneath it.
 */
public class BFGUnityPlayerActivity extends UnityPlayerActivity
{
    private static BFGUnityPlayerActivity sCurrentInstance = null;

    /** The link this activity was opened with, handed on once resumed. */
    private String mPendingDeepLink = null;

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
        RaveSocial.initialize(this);
        RaveSocial.addLoginStatusListener(BfgRaveLoginStatusListener.sharedInstance());
        mPendingDeepLink = getIntent().getDataString();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        mPendingDeepLink = intent.getDataString();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        bfgManager.activityResumed(this);
        if (mPendingDeepLink != null)
        {
            bfgDeepLinkTracker.getInstance().handleDeepLinkReceived(new bfgDeepLinkHolder(mPendingDeepLink, null, null, 0));
            mPendingDeepLink = null;
        }
    }

    @Override
    protected void onPause()
    {
        bfgManager.activityPaused(this);
        super.onPause();
    }
}
