/*
 * Tests bfgGameReporting against a per-test GameServerStandIn that hears only reporting traffic.
 * ReportingStandIn.startApp starts it before each test, and it is stopped after. A game event
 * shows its interstitial placement only when the placement is whitelisted and no Rave modal is up,
 * and bfgInterstitialManager.shownPlacements records each one shown. Custom events reach KT
 * through an intent service the test runs by hand, and reach telemetry as posts.
 */
package com.telvator.bfglib.bfgreporting;

import static com.telvator.bfglib.bfgreporting.ReportingStandIn.awaitRequests;
import static com.telvator.bfglib.bfgreporting.ReportingStandIn.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgInterstitials.bfgActivePlacements;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.List;

import unityhost.GameServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class bfgGameReportingTest
{
    private GameServerStandIn mServer;
    private final bfgGameReporting mReporting = bfgGameReporting.sharedInstance();

    @Before
    public void startApp() throws Exception
    {
        mServer = ReportingStandIn.startApp();
        // shownPlacements is static, so it is cleared to leave each test only its own placements.
        bfgInterstitialManager.shownPlacements.clear();
    }

    @After
    public void stopServer()
    {
        // startApp creates a new server for every test, so each one is stopped here.
        mServer.stop();
    }

    @Test
    public void placementsShowAndEventsReachKTAndTelemetry() throws Exception
    {
        // Only these two names are whitelisted, so both calls below show their placement.
        new bfgActivePlacements().setWhitelistPlacements(List.of("mainmenu_shown", "level_started"));
        mReporting.logMainMenuShown();
        mReporting.logLevelStart("3");
        assertEquals(List.of("mainmenu_shown", "level_started"), bfgInterstitialManager.shownPlacements);

        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("arrows", 12);
        // In the KT query, boss_beaten becomes n, 3 becomes v, 7 becomes l and "castle" becomes
        // st1. Telemetry sends "castle" as eventName together with the data map holding arrows 12.
        assertTrue(mReporting.logCustomEvent("boss_beaten", 3, 7, "castle", null, null, data));
        // The empty provider sends nothing: find allows only one bfgCustom post, and that post is
        // the AppLovin one.
        mReporting.logRewardedVideoSeenWithProvider("");
        mReporting.logRewardedVideoSeenWithProvider("AppLovin", "GameOver");
        // KT requests go out only when its queued service intents run, and up to 9 runs drain them
        // here.
        ReportingStandIn.runKTService(9);

        List<GameServerStandIn.Request> requests = awaitRequests(mServer, 3);
        assertEquals(requests.toString(), 3, requests.size());
        // The KT event is a GET whose path holds the shipped api_key1 and the event fields as
        // query parameters.
        assertTrue(find(requests, "GET /api/v1/a1b2c3d4e5f60718293a4b5c6d7e8f90/evt/?").path.contains("&n=boss_beaten&v=3&l=7&st1=castle&data="));
        String custom = find(requests, "POST /telemetry/custom/v1/").body;
        assertTrue(custom, custom.contains("\"eventType\":\"custom\"") && custom.contains("\"eventName\":\"castle\"")
                && custom.contains("\"name\":\"boss_beaten\"") && custom.contains("\"arrows\":12"));
        String video = find(requests, "POST /telemetry/bfgCustom/v1/").body;
        // Provider and location arrive lower-cased in the telemetry body.
        assertTrue(video, video.contains("\"eventType\":\"bfgCustom\"") && video.contains("\"eventName\":\"rewardedVideo\"")
                && video.contains("\"provider\":\"applovin\"") && video.contains("\"videoLocation\":\"gameover\""));
    }

    @Test
    public void aCustomEventWithoutValueOrLevelStillReachesTelemetry() throws Exception
    {
        // With a null value and level, the telemetry body leaves out "value".
        assertTrue(mReporting.logCustomEvent("chest_opened", null, null, null, null, null, new Hashtable<String, Object>()));
        ReportingStandIn.runKTService(9);
        // Two requests are expected: the KT event and the telemetry post.
        String custom = find(awaitRequests(mServer, 2), "POST /telemetry/custom/v1/").body;
        assertTrue(custom, custom.contains("\"name\":\"chest_opened\"") && !custom.contains("\"value\""));
    }

    @Test
    public void placementsOnlyShowWhenWhiteListedAndNoRaveModalIsUp()
    {
        new bfgActivePlacements().setWhitelistPlacements(List.of("level_started"));
        mReporting.logMainMenuShown();
        mReporting.logLevelStart("1");
        bfgRaveInternal.sharedInstance().setShowingRaveModal(true);
        mReporting.logLevelStart("2");
        bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
        mReporting.logLevelStart("3");
        // mainmenu_shown is not whitelisted and level 2 ran while the Rave modal was up, so only
        // levels 1 and 3 show a placement.
        assertEquals(List.of("level_started", "level_started"), bfgInterstitialManager.shownPlacements);
    }
}
