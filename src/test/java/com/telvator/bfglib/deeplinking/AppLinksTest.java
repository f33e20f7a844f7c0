package com.telvator.bfglib.deeplinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.facebook.unity.FBUnityAppLinkActivity;
import com.facebook.unity.FBUnityDeepLinkingActivity;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.telvator.bfgunityandroid.BFGUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import com.telvator.bfglib.StandInStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLinksTest
{
    /**
     * Builds the ACTION_VIEW intent the system would send for the link, with the link as the
     * intent's data.
     */
    private static Intent open(String link)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void facebookLinkActivitiesTraceTheirStartAndHandTheLinkToUnity()
    {
        Robolectric.buildActivity(FBUnityAppLinkActivity.class, open("game://applink/1")).setup();
        Robolectric.buildActivity(FBUnityDeepLinkingActivity.class, open("game://deeplink/2")).setup();

        for (String activity : new String[] {"com.facebook.unity.FBUnityAppLinkActivity", "com.facebook.unity.FBUnityDeepLinkingActivity"})
        {
            for (String step : new String[] {"onCreate", "onStart", "onResume"})
            {
                // The trace keys are the activity's class name and the lifecycle step, joined by a
                // space.
                assertTrue(activity + " " + step, AppStartTrace.recordedTimes.containsKey(activity + " " + step));
            }
        }
        // Messages are recorded in the order the activities were set up, and index 2 holds the
        // message body after the object and method names.
        assertEquals("game://applink/1", UnityPlayer.sentMessages.get(0)[2]);
        assertEquals("game://deeplink/2", UnityPlayer.sentMessages.get(1)[2]);
    }

    @Test
    public void theGameOpenedWithALinkHandsItToTheListenerOncePerResume() throws Exception
    {
        final List<String> links = new ArrayList<String>();
        bfgDeepLinkTracker.getInstance().setDeepLinkListener(new bfgDeepLinkListener() {
            @Override
            public void onDeepLinkReceived(String dlink, java.util.Map<String, String> conversionData, String errorMessage) {
                links.add(dlink);
            }
        });
        StandInStart.serve();
        ActivityController<BFGUnityPlayerActivity> game = Robolectric.buildActivity(BFGUnityPlayerActivity.class, open("game://offer/7")).setup();
        // The link in the launch intent reaches the listener during setup.
        assertEquals(List.of("game://offer/7"), links);

        game.pause();
        // A link that arrives while the game is paused is not delivered at once, so the list still
        // holds one entry.
        bfgDeepLinkTracker.getInstance().handleDeepLinkReceived(new bfgDeepLinkHolder("game://offer/8", null, null, 0));
        assertEquals(1, links.size());
        game.resume();
        game.pause();
        game.resume();
        // After two resume cycles the held link appears exactly once.
        assertEquals(List.of("game://offer/7", "game://offer/8"), links);
    }
}
