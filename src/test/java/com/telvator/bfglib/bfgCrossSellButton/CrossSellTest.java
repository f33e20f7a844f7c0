/*
 * Drives the cross-sell button through bfgCrossSellButtonWrapper after StandInStart.start. The
 * start fetches the button list and image from the server, and the wrapper offers the button as
 * JSON. Show, click and remove calls then become csb telemetry events and an interstitial
 * placement. The events helper reads those telemetry posts back in the order the server received
 * them. The test ends with a connectivity broadcast that reports no active network, after which
 * the info string is empty.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import static com.telvator.bfglib.StandInStart.requests;
import static com.telvator.bfglib.StandInStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.telvator.bfglib.StandInStart;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfgunityandroid.bfgCrossSellButtonWrapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import unityhost.GameServerStandIn;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrossSellTest
{
    @Test
    public void aWhitelistedButtonIsOfferedThenShownClickedAndReported() throws Exception
    {
        StandInStart.start();
        // The info string fills only after the list and image arrive over HTTP, after start
        // returns, so it is polled with waitFor.
        assertTrue(waitFor(() -> bfgCrossSellButtonWrapper.getCsbButtonInfo().contains("bounce")));
        JSONObject info = new JSONObject(bfgCrossSellButtonWrapper.getCsbButtonInfo());
        // imageSourceUri is a file URI, and the file already exists when the button is offered.
        assertTrue(new File(URI.create(info.getString("imageSourceUri"))).isFile());
        assertEquals(10, info.getInt("animationFrequency"));
        // Exactly one list request and one image download were made, so the info was built from a
        // single fetch.
        assertEquals(1, requests("/crossSellButtons").size());
        assertEquals(1, requests("GET /images/csb_daily_offer.png").size());

        bfgCrossSellButtonWrapper.csbButtonClicked(); // not shown yet: ignored
        // The repeated main_menu show is not reported again. The expected list below holds only
        // one main_menu show event.
        bfgCrossSellButtonWrapper.csbButtonShownWithGameLocation("main_menu");
        bfgCrossSellButtonWrapper.csbButtonShownWithGameLocation("main_menu");
        bfgCrossSellButtonWrapper.csbButtonShownWithGameLocation("level_map");
        bfgCrossSellButtonWrapper.csbButtonRemoved();
        bfgCrossSellButtonWrapper.csbButtonClicked(); // removed: ignored
        bfgCrossSellButtonWrapper.csbButtonShownWithGameLocation("level_map");
        // a new play session reports the button still shown
        StandInStart.controller.pause();
        // The 30 s clock gap between pause and resume gives the new play session the comment above
        // relies on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        StandInStart.controller.resume();
        // This click lands on a shown button. It shows the csb_daily_offer placement and produces
        // both a click event and an ad-shown event at level_map.
        bfgCrossSellButtonWrapper.csbButtonClicked();

        assertEquals(List.of("csb_daily_offer"), bfgInterstitialManager.shownPlacements);
        // Five telemetry posts are expected: three shows, the click and the ad shown. They are
        // sent asynchronously, so the count is awaited.
        assertTrue(waitFor(() -> requests("/telemetry/custom/v1/").size() == 5));
        assertEquals(List.of("csb_button_shown main_menu", "csb_button_shown level_map", "csb_button_shown level_map",
                "csb_button_clicked level_map", "csb_ad_shown level_map standin_csb_daily_offer"), events());
        // csb_new_game, next in the list, is not whitelisted
        assertTrue(bfgCrossSellButtonWrapper.getCsbButtonInfo().contains("bounce"));

        // Without a network there is no button.
        ConnectivityManager connectivity = (ConnectivityManager) bfgManager.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network cleared, the connectivity broadcast makes the library drop the
        // button. waitFor with a condition that never holds just idles the looper for 100 ms so
        // the broadcast is handled.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        bfgManager.getBaseContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> false, 100);
        assertEquals("", bfgCrossSellButtonWrapper.getCsbButtonInfo());
    }

    /** The csb events the stand-in got: name, location and channel. */
    private static List<String> events() throws Exception
    {
        List<String> events = new ArrayList<String>();
        for (GameServerStandIn.Request request : StandInStart.server.requests())
        {
            if (request.path.equals("/telemetry/custom/v1/"))
            {
                JSONObject data = new JSONObject(request.body).getJSONObject("data");
                JSONObject eventData = data.getJSONObject("eventData");
                // trim removes the trailing spaces when location or channelSourceId is absent. For
                // example, a show at main_menu with no channel becomes "csb_button_shown
                // main_menu".
                events.add((data.getString("eventName") + " " + eventData.optString("location") + " " + eventData.optString("channelSourceId")).trim());
            }
        }
        return events;
    }
}
