/*
 * Starts BFGUnityPlayerActivity after StandInStart.serve() and checks what the start sets up: the
 * settings read, the session id, the current activity, the play session id and the resumed state.
 * It then pauses and resumes twice. After a 29 s pause the play session is kept, and after a 30 s
 * pause it is replaced. The test registers itself with NSNotificationCenter under the method name
 * "record" for three notification names. It compares the order of the names posted with the
 * expected list.
 */
package com.telvator.bfgunityandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import com.telvator.bfglib.StandInStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /**
     * Names of the notifications received, in order; record appends to it.
     */
    public final List<String> posted = new ArrayList<String>();

    /**
     * Registered with NSNotificationCenter by the name "record".
     */
    public void record(NSNotification note)
    {
        posted.add(note.getName());
    }

    @Test
    public void startReadsSettingsOpensASessionAndReportsResumeAndPause() throws Exception
    {
        for (String name : new String[] {"bfg_app_resume", "bfg_app_pause", "bfg_new_play_session"})
        {
            NSNotificationCenter.AddObserver(this, "record", name, null);
        }
        StandInStart.serve();
        ActivityController<BFGUnityPlayerActivity> controller = Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();

        assertEquals("game_google_f2p", bfgSettings.getString("game_service_identifier", null));
        assertNotNull(bfgSettings.getString("session_id", null));
        assertEquals(controller.get(), BFGUnityPlayerActivity.currentInstance());
        String firstPlaySession = ((bfgManagerInternal) bfgManager.sharedInstance()).playSessionId;
        assertNotNull(firstPlaySession);
        assertTrue(bfgManager.activitiesStateResumed());

        controller.pause();
        // The clock is advanced while paused: 29 s keeps the play session below, and 30 s at the
        // next step replaces it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        controller.resume();
        assertEquals(firstPlaySession, ((bfgManagerInternal) bfgManager.sharedInstance()).playSessionId);

        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        controller.resume();
        assertNotEquals(firstPlaySession, ((bfgManagerInternal) bfgManager.sharedInstance()).playSessionId);

        // Trace: the resume at setup, then pause and resume after 29 s, then pause, the new play
        // session and resume after 30 s. The first start posts no bfg_new_play_session.
        assertEquals(List.of("bfg_app_resume", "bfg_app_pause", "bfg_app_resume", "bfg_app_pause", "bfg_new_play_session", "bfg_app_resume"), posted);
    }
}
