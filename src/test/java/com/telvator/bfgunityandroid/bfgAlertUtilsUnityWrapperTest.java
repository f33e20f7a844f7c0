/*
 * Checks the Unity wrapper's alerts: a generic error, a custom alert, and the fixed-size text
 * handling. The wrapper keeps the last title and message and a fixed-size flag in statics.
 * showWithFixedSizeText shows the last alert again with unscaled text, and fixFontSize makes later
 * alerts use unscaled text. The @Before method clears those statics before each test. Otherwise an
 * alert from an earlier test could be shown again.
 */
package com.telvator.bfgunityandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import com.telvator.bfglib.StandInStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class bfgAlertUtilsUnityWrapperTest
{
    @Before
    public void forgetLastAlert() throws Exception
    {
        StandInStart.serve();
        bfgAlertUtilsUnityWrapper.sLastTitle = null;
        bfgAlertUtilsUnityWrapper.sLastMessage = null;
        bfgAlertUtilsUnityWrapper.sFixedFontSize = false;
    }

    private static AlertDialog latestAlert(String title, String message)
    {
        // Runs queued main-thread work, so the dialog exists before the latest alert is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(message, String.valueOf(shadowOf(dialog).getMessage()));
        // Every alert has a single OK button.
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    private static float messageSize(AlertDialog dialog)
    {
        // The message size is read in pixels, so it grows with the font scale.
        return ((TextView) dialog.findViewById(android.R.id.message)).getTextSize();
    }

    @Test
    public void genericErrorAlertShowsErrorTitleMessageAndOk()
    {
        Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();
        bfgAlertUtilsUnityWrapper.showGenericErrorAlert("Could not connect");
        latestAlert("Error", "Could not connect");
    }

    @Test
    public void customAlertShowsItsTitleMessageAndOk()
    {
        Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();
        bfgAlertUtilsUnityWrapper.showCustomAlert("Saved", "Your progress is saved");
        latestAlert("Saved", "Your progress is saved");
    }

    @Test
    public void fixedSizeAlertsIgnoreTheFontScale()
    {
        Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();
        bfgAlertUtilsUnityWrapper.showWithFixedSizeText();
        shadowOf(Looper.getMainLooper()).idle();
        // The statics were cleared, so there is no last alert to show again and no dialog appears.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        bfgAlertUtilsUnityWrapper.showCustomAlert("A", "at scale 1");
        float sizeAtScaleOne = messageSize(latestAlert("A", "at scale 1"));

        // A new activity is built after the scale change, so alerts use the doubled scale.
        RuntimeEnvironment.setFontScale(2f);
        Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();
        bfgAlertUtilsUnityWrapper.showCustomAlert("B", "scaled");
        float scaled = messageSize(latestAlert("B", "scaled"));
        bfgAlertUtilsUnityWrapper.showWithFixedSizeText();
        // Shows alert B again at the size it had at scale 1, while the scale is still 2.
        float again = messageSize(latestAlert("B", "scaled"));
        bfgAlertUtilsUnityWrapper.fixFontSize();
        // After fixFontSize, a new alert also gets the unscaled size.
        bfgAlertUtilsUnityWrapper.showGenericErrorAlert("fixed");
        float fixed = messageSize(latestAlert("Error", "fixed"));
        assertTrue(scaled > sizeAtScaleOne);
        assertEquals(sizeAtScaleOne, again, 0.01f);
        assertEquals(sizeAtScaleOne, fixed, 0.01f);
    }
}
