package pelleto.core.localNotificationsHack;

import android.content.Context;

/**
 * The entry LocalNotificationHelper schedules through; it hands the notification to the manager,
 * which the start has initialized.
 */
public class LocalNotificationManagerHackedUnityWrapper
{
    public static void scheduleNotification(Context context, String title, String message, int icon, int id, long atMs, boolean autoCancel)
    {
        LocalNotificationManager.sharedInstance().scheduleNotification(title, message, icon, id, atMs, autoCancel);
    }
}
