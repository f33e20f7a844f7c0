package pelleto.core.localNotificationsHack;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

import java.util.Map;

import pelleto.core.common.Logger;

/**
 * Keeps scheduled local notifications in SharedPreferences, one entry per id, and sets an alarm for
 * each. The alarm broadcasts to LocalNotificationBroadcastReciever with data
 * "localnotification://<package>/<id>"; the receiver hands it to processAlarmIntent, which posts
 * the kept notification and forgets it.
 */
public class LocalNotificationManager
{
    private static final String URI_SCHEME = "localnotification";
    private static final String PREF_NAME = "LOCAL_NOTIFICATIONS";
    private static final String CHANNEL_ID = "local_notifications";
    private static final String CHANNEL_NAME = "Notifications";

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_ICON = "icon";
    private static final String KEY_AT_MS = "atMs";
    private static final String KEY_AUTO_CANCEL = "autoCancel";

    private static LocalNotificationManager sInstance = null;

    private final Context mContext;

    private LocalNotificationManager(Context context)
    {
        mContext = context;
    }

    /**
     * Called by the start and by both receivers; each call takes the given context's application
     * context, and makes sure the notification channel exists.
     */
    public static synchronized void initializeWithContext(Context context)
    {
        sInstance = new LocalNotificationManager(context.getApplicationContext());
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        sInstance.getNotificationManager().createNotificationChannel(channel);
    }

    public static synchronized LocalNotificationManager sharedInstance()
    {
        return sInstance;
    }

    /**
     * Keeps the notification under its id (replacing one kept before) and sets its alarm.
     */
    public void scheduleNotification(String title, String message, int icon, int id, long atMs, boolean autoCancel)
    {
        try
        {
            JSONObject entry = new JSONObject();
            entry.put(KEY_TITLE, title);
            entry.put(KEY_MESSAGE, message);
            entry.put(KEY_ICON, icon);
            entry.put(KEY_AT_MS, atMs);
            entry.put(KEY_AUTO_CANCEL, autoCancel);
            getPreferences().edit().putString(String.valueOf(id), entry.toString()).commit();
        }
        catch (Exception e)
        {
            Logger.e(e);
            return;
        }
        setAlarm(id, atMs);
    }

    /**
     * Sets the alarm of every kept notification again, as after a reboot, which clears all alarms.
     */
    public void setAllNotificationAlarms()
    {
        for (Map.Entry<String, ?> kept : getPreferences().getAll().entrySet())
        {
            try
            {
                JSONObject entry = new JSONObject((String) kept.getValue());
                setAlarm(Integer.parseInt(kept.getKey()), entry.getLong(KEY_AT_MS));
            }
            catch (Exception e)
            {
                Logger.e(e);
            }
        }
    }

    /**
     * Posts the kept notification that the alarm names, when the alarm is this package's, and
     * forgets it. Tapping the notification opens the game's launcher activity.
     */
    public void processAlarmIntent(Intent intent)
    {
        Uri data = intent.getData();
        if (data == null || !mContext.getPackageName().equalsIgnoreCase(data.getAuthority()))
        {
            Logger.d("LocalNotificationManager: processAlarmIntent: not an alarm of this application: " + data);
            return;
        }

        try
        {
            int id = Integer.parseInt(data.getPath().substring(1));
            String kept = getPreferences().getString(String.valueOf(id), null);
            if (kept == null)
            {
                Logger.e("LocalNotificationManager: processAlarmIntent: no notification kept for id " + id);
                return;
            }
            JSONObject entry = new JSONObject(kept);

            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
                    .setSmallIcon(entry.getInt(KEY_ICON))
                    .setContentTitle(entry.getString(KEY_TITLE))
                    .setContentText(entry.getString(KEY_MESSAGE))
                    .setAutoCancel(entry.getBoolean(KEY_AUTO_CANCEL))
                    .setContentIntent(contentIntent)
                    .build();
            getNotificationManager().notify(id, notification);

            getPreferences().edit().remove(String.valueOf(id)).commit();
        }
        catch (Exception e)
        {
            Logger.e(e);
        }
    }

    /**
     * Cancels the alarm, the kept entry and the posted notification of the id.
     */
    public void cancelNotification(int id)
    {
        PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, id, makeAlarmIntent(id), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (alarmIntent != null)
        {
            getAlarmManager().cancel(alarmIntent);
            alarmIntent.cancel();
        }
        getPreferences().edit().remove(String.valueOf(id)).commit();
        getNotificationManager().cancel(id);
    }

    private void setAlarm(int id, long atMs)
    {
        PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, id, makeAlarmIntent(id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, atMs, alarmIntent);
    }

    private Intent makeAlarmIntent(int id)
    {
        Intent intent = new Intent(mContext, LocalNotificationBroadcastReciever.class);
        intent.setData(Uri.parse(URI_SCHEME + "://" + mContext.getPackageName() + "/" + id));
        return intent;
    }

    private SharedPreferences getPreferences()
    {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private AlarmManager getAlarmManager()
    {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager getNotificationManager()
    {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
