/*
 * Tests the placement whitelist. bfgActivePlacements holds the list and shouldLoadPlacement checks
 * names against it. WhiteListManager fetches the list with the game token after the start and
 * posts BFG_NOTIFICATION_WHITELIST_UPDATED. A null list lets every placement load, while an empty
 * one blocks every placement. processWhiteListJson turns a JSON array into lower-case names.
 */
package com.telvator.bfglib.bfgInterstitials;

import static com.telvator.bfglib.StandInStart.requests;
import static com.telvator.bfglib.StandInStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.StandInStart;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WhiteListTest
{
    private int updates = 0;

    public void whiteListUpdated(NSNotification note)
    {
        updates++;
    }

    @Test
    public void theWhitelistComesWithTheTokenAndDecidesWhichPlacementsLoad() throws Exception
    {
        // No list yet: every placement loads.
        assertNull(new bfgActivePlacements().getWhiteList());
        assertTrue(bfgActivePlacements.shouldLoadPlacement("csb_new_game"));

        NSNotificationCenter.AddObserver(this, "whiteListUpdated", WhiteListManager.BFG_NOTIFICATION_WHITELIST_UPDATED, null);
        StandInStart.start();
        // The placements request carries the token, so the single update follows the token fetch.
        assertTrue(waitFor(() -> updates == 1));

        // The cached token replaces {GAME_TOKEN} from the placements URL setting.
        assertEquals(List.of("GET /scenario/v1/scenario/gametoken/" + bfgGameTokenManager.getCachedToken() + "/placements "),
                requests("/placements"));
        assertEquals(List.of("mainmenu_shown", "options_shown", "level_started", "level_finished", "game_completed", "csb_daily_offer"),
                new bfgActivePlacements().getWhiteList());
        // Matching ignores case: "MainMenu_Shown" loads because the list holds "mainmenu_shown".
        assertTrue(bfgActivePlacements.shouldLoadPlacement("MainMenu_Shown"));
        assertFalse(bfgActivePlacements.shouldLoadPlacement("csb_new_game"));

        // An empty list: no placement loads.
        new bfgActivePlacements().setWhitelistPlacements(new ArrayList<String>());
        assertFalse(bfgActivePlacements.shouldLoadPlacement("mainmenu_shown"));
    }

    @Test
    public void whitelistJsonIsKeptInLowerCaseAndBadJsonGivesNoList()
    {
        WhiteListManager manager = WhiteListManager.INSTANCE;
        // Null entries are dropped and names are lower-cased. A null string, JSON null and a JSON
        // object each give null, while "[]" gives an empty list.
        assertEquals(List.of("foo", "bar"), manager.processWhiteListJson("[\"Foo\", null, \"BAR\"]"));
        assertEquals(List.of(), manager.processWhiteListJson("[]"));
        assertNull(manager.processWhiteListJson(null));
        assertNull(manager.processWhiteListJson("null"));
        assertNull(manager.processWhiteListJson("{\"bad\": 1}"));
    }
}
