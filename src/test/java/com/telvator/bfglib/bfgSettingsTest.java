/*
 * Tests how bfgSettings stores values. initializeWithContext loads the shipped settings on a first
 * launch and the written ones on later launches, so a value set but not written is lost at the
 * next initialize. Nested Hashtables round-trip through write, and setting null removes a key so
 * the default passed to get applies.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class bfgSettingsTest
{
    @Test
    public void firstLaunchReadsTheShippedSettings()
    {
        bfgSettings.initializeWithContext(RuntimeEnvironment.getApplication());

        assertTrue(bfgSettings.isInitialized());
        assertEquals("game_google_f2p", bfgSettings.getString("game_service_identifier", null));
        Hashtable kontagent = (Hashtable) bfgSettings.get("kontagent");
        assertEquals("2017-01-01 00:00:00", kontagent.get("start_datetime"));
        // The shipped kontagent table has exactly three entries.
        assertEquals(3, kontagent.size());
        // A missing key answers the default given.
        assertEquals(7L, bfgSettings.getLong("missing", 7L));
    }

    @Test
    public void writtenValuesAreReadBackOnTheNextLaunchAndNullRemovesAKey()
    {
        bfgSettings.initializeWithContext(RuntimeEnvironment.getApplication());
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        table.put("server", "http://127.0.0.1:1");
        bfgSettings.set("table", table);
        bfgSettings.set("count", 42);
        bfgSettings.set("enabled", true);
        bfgSettings.set("game_service_identifier", null);
        assertNull(bfgSettings.get("game_service_identifier"));
        // write keeps the values set so far, so the later 43 lives only in memory and is lost on
        // reload.
        bfgSettings.write();
        bfgSettings.set("count", 43);

        bfgSettings.initializeWithContext(RuntimeEnvironment.getApplication());

        // Integers come back as longs: 42 is set, and 42L is read.
        assertEquals(42L, bfgSettings.getLong("count", 0));
        assertTrue(bfgSettings.getBoolean("enabled", false));
        assertEquals("http://127.0.0.1:1", ((Hashtable) bfgSettings.get("table")).get("server"));
        // The key removed before the write is still absent after reloading.
        assertEquals("gone", bfgSettings.get("game_service_identifier", "gone"));
        // The shipped kontagent api_key1 survives reloading the written settings.
        assertEquals("a1f21ceeaab95adb242958711c60b9f0", ((Hashtable) bfgSettings.get("kontagent")).get("api_key1"));
    }
}
