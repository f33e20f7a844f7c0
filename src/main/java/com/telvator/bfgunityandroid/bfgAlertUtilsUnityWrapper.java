/*
 * Shows alert dialogs over Unity's current activity on its UI thread and remembers the last title
 * and message so they can be shown again. The generic, custom and replay calls all go through
 * showAlert, which stores the text before posting the dialog. fixFontSize sets a flag that later
 * generic and custom alerts follow. showWithFixedSizeText replays the stored alert with fixed-size
 * text whatever the flag holds.
 */
package com.telvator.bfgunityandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.telvator.robinhoodlegendsgooglef2p.R;
import com.unity3d.player.UnityPlayer;

public class bfgAlertUtilsUnityWrapper
{
    static String sLastTitle = null;
    static String sLastMessage = null;
    static boolean sFixedFontSize = false;

    public static void showGenericErrorAlert(String errorMsg)
    {
        showAlert(UnityPlayer.currentActivity.getString(R.string.bfg_generic_error_title), errorMsg, sFixedFontSize);
    }

    public static void showCustomAlert(String title, String msg)
    {
        showAlert(title, msg, sFixedFontSize);
    }

    public static void showWithFixedSizeText()
    {
        // Replays only after some alert has stored a title or a message.
        if (sLastTitle != null || sLastMessage != null)
        {
            showAlert(sLastTitle, sLastMessage, true);
        }
    }

    public static void fixFontSize()
    {
        sFixedFontSize = true;
    }

    private static void showAlert(final String title, final String msg, final boolean fixedSize)
    {
        // These are stored on the calling thread before the UI post, so a replay called right
        // after this one sees this alert's text.
        sLastTitle = title;
        sLastMessage = msg;
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null).show();
                TextView message = dialog.findViewById(android.R.id.message);
                if (fixedSize && message != null)
                {
                    // the size the message would have at font scale 1, in pixels, so the font scale no longer applies
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    // Example before API 34: with density 2 and font scale 1.5, scaledDensity is
                    // 3, and a 14 sp message is 42 px. Then 42 × 2 / 3 = 28 px, which is its size
                    // at scale 1. From API 34 on, deriveDimension turns the pixels back into sp.
                    float size = Build.VERSION.SDK_INT >= 34
                            ? TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP, message.getTextSize(), metrics) * metrics.density
                            : message.getTextSize() * metrics.density / metrics.scaledDensity;
                    message.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                }
            }
        });
    }
}
