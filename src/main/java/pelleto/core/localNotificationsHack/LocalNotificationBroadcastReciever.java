/*
 * Receives alarm intents and passes each one to LocalNotificationManager. If the intent's data URI
 * authority is this app's package, it maps the URI path to a LocalNotificationType. Each Day stage
 * then dismisses the previous notification and schedules the next with no extra delay: Day1, then
 * Day3, then Day5, then Day15. Unknown and Life are only logged.
 */
package pelleto.core.localNotificationsHack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import pelleto.core.common.Logger;

public class LocalNotificationBroadcastReciever extends BroadcastReceiver
{
    public LocalNotificationBroadcastReciever()
    {
        Logger.d("LocalNotificationBroadcastReciever: CTOR");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.d("LocalNotificationBroadcastReciever: onReceive: " + intent);

        // The helper's context is set first, which also parses its definitions. The Schedule calls
        // below then use this receiver's context.
        LocalNotificationHelper.SetContext(context);

        LocalNotificationManager.initializeWithContext(context);
        LocalNotificationManager manager = LocalNotificationManager.sharedInstance();

        // This runs before the ownership check, so the manager sees every intent, including ones
        // whose authority is another package.
        manager.processAlarmIntent(intent);

        String packageName = context.getPackageName();

        Uri uriDatas = intent.getData();
        String notificationOriginator = uriDatas.getAuthority();

        if (!packageName.equalsIgnoreCase(notificationOriginator))
        {
            Logger.d("LocalNotificationBroadcastReciever: onReceive: Skipping processing of alarm intent: The alarm was not set by this application.");
            return;
        }

        // Drops the leading '/' of the path, e.g. "/10002" gives 10002. GetDefByNotificationId
        // subtracts 10000 and takes values()[2].
        String notificationIdStr = uriDatas.getPath().substring(1);
        long notificationId = Long.parseLong(notificationIdStr);
        LocalNotificationType type = LocalNotificationHelper.GetDefByNotificationId((int)notificationId);

        // Null means the id minus 10000 fell outside the enum's index range.
        if (type == null)
        {
            Logger.e("LocalNotificationBroadcastReciever: onReceive: type == null");
            return;
        }

        switch (type)
        {
            case Unknown:
                Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Unknown");
                break;
            case Life:
            {
                Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Life");
                break;
            }
            case Day1:
            {
                Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Day1");
                // Day1 dismisses Life rather than an earlier Day stage. Day15 schedules nothing,
                // so the chain ends there.
                LocalNotificationHelper.Dismiss(LocalNotificationType.Life);
                LocalNotificationHelper.Schedule(LocalNotificationType.Day3, 0);
                break;
            }
            case Day3:
            {
                Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Day3");
                LocalNotificationHelper.Dismiss(LocalNotificationType.Day1);
                LocalNotificationHelper.Schedule(LocalNotificationType.Day5, 0);
                break;
            }
            case Day5:
            {
                Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Day5");
                LocalNotificationHelper.Dismiss(LocalNotificationType.Day3);
                LocalNotificationHelper.Schedule(LocalNotificationType.Day15, 0);
                break;
            }
            case Day15:
            {
                Logger.d("LocalNotificationBroadcastReciever: onReceive: case: Day15");
                LocalNotificationHelper.Dismiss(LocalNotificationType.Day5);
                break;
            }
        }
    }
}
