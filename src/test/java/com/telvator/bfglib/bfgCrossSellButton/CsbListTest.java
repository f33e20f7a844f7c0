/*
 * Tests CsbList's rotation over buttons built from CrossSellListJsonModel.parse output, with the
 * whitelist set through bfgActivePlacements. getNextPlacementButton walks the buttons in list
 * order, skips those not whitelisted and wraps to the start. updateButtons replaces the list and
 * marks dropped buttons obsolete. StandInStart.start comes first because the json helper builds
 * image URLs from StandInStart.server.
 */
package com.telvator.bfglib.bfgCrossSellButton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.StandInStart;
import com.telvator.bfglib.bfgInterstitials.bfgActivePlacements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CsbListTest
{
    @Test
    public void theNextButtonIsTheNextWhitelistedOneInListOrder() throws Exception
    {
        StandInStart.start();
        new bfgActivePlacements().setWhitelistPlacements(List.of("a", "b", "d"));
        CsbList list = new CsbList();
        // No list has been given yet, so there is no next button.
        assertNull(list.getNextPlacementButton());

        list.updateButtons(placements("a", "b", "c", "d"));
        // The whitelist a, b, d over the list a, b, c, d skips c and gives "a b d", so the fourth
        // call wraps back to a.
        assertEquals("a b d", next(list, 3));
        CsbButton a = list.getNextPlacementButton(); // wrapped round
        assertEquals("a", a.getPlacementName());

        // a button the new list drops is obsolete and never comes again
        list.updateButtons(placements("b", "c", "d"));
        assertTrue(a.isObsolete);
        // The rotation keeps its position rather than restarting. With b, c, d it yields d, wraps
        // to b, then d again.
        assertEquals("d b d", next(list, 3));

        // each other button may report its location again
        CsbButton b = list.getNextPlacementButton();
        // Continuing from d, the next two calls give b and then d.
        CsbButton d = list.getNextPlacementButton();
        b.locationReported = "main_menu";
        d.locationReported = "main_menu";
        // Every button other than the one passed has its reported location cleared, and the one
        // passed keeps its own.
        list.resetPreviouslyReportedLocations(b);
        assertEquals("main_menu", b.locationReported);
        assertNull(d.locationReported);

        new bfgActivePlacements().setWhitelistPlacements(List.of());
        // Once whiteListUpdated applies the empty whitelist, no button qualifies and the next is
        // null.
        list.whiteListUpdated(null);
        assertNull(list.getNextPlacementButton());

        // a placement without a name makes the whole list invalid
        assertNull(CrossSellListJsonModel.parse(json("")));
    }

    private static String json(String... names)
    {
        // Builds the list JSON that parse takes: a version, a bundleId, and one placement per
        // name. Each placement gets an image URL on the server and the animation type "none", and
        // an empty name stays as "" in placementName.
        StringBuilder json = new StringBuilder("{\"version\": \"1\", \"bundleId\": \"b\", \"placements\": [");
        for (int i = 0; i < names.length; i++)
        {
            json.append(i > 0 ? ", " : "").append("{\"placementName\": \"").append(names[i])
                    .append("\", \"ccsButton\": {\"imageSourceURL\": \"").append(StandInStart.server.baseUrl())
                    .append("/images/none.png\", \"animation\": {\"type\": \"none\"}}}");
        }
        return json.append("]}").toString();
    }

    private static List<Placement> placements(String... names)
    {
        return CrossSellListJsonModel.parse(json(names)).getPlacements();
    }

    private static String next(CsbList list, int count)
    {
        // Calls getNextPlacementButton count times and joins the names with spaces, writing "null"
        // for a missing button.
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            CsbButton button = list.getNextPlacementButton();
            names.append(i > 0 ? " " : "").append(button == null ? "null" : button.getPlacementName());
        }
        return names.toString();
    }
}
