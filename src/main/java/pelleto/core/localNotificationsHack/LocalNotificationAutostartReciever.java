/*
 * On any broadcast it receives, initializes the shared LocalNotificationManager with the receiving
 * context and asks it to set alarms for all of its notifications.
 */
package pelleto.core.localNotificationsHack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalNotificationAutostartReciever extends BroadcastReceiver
{
    protected static final String TAG = "LocalNotificationAutostartReciever";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("LNAutostartReciever", TAG + ".onReceive called.");

        LocalNotificationManager.initializeWithContext(context);
        LocalNotificationManager manager = LocalNotificationManager.sharedInstance();
        manager.setAllNotificationAlarms();
    }
}
