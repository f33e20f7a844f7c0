/*
 * Checks LocalNotificationHelper. Definitions are rows joined by "@@@@@", with fields joined by
 * "@@@" and the title and message in Base64. From these it sets alarms whose intent data carries
 * the package and a notification id: 10001 for Life, then 10002 to 10005 for Day1, Day3, Day5 and
 * Day15. The helpers read Robolectric shadows. alarms maps ids to trigger times, posted lists the
 * active notifications, and fireNextAlarm sends the earliest alarm. reboot clears the alarms and
 * broadcasts BOOT_COMPLETED, so the alarms kept by the library come back. Each test starts the
 * game fresh at 14:00 local time.
 */
package pelleto.core.localNotificationsHack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfgunityandroid.BFGUnityPlayerActivity;

import org.junit.Before;
import com.telvator.bfglib.StandInStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    /**
     * Durations in seconds; they are multiplied by 1000 wherever milliseconds are needed.
     */
    private static final int HOUR = 60 * 60;
    private static final int DAY = 24 * HOUR;
    /**
     * Five definitions with delays of 1 hour, then 1, 3, 5 and 15 days.
     */
    private static final String DEFS = defs(row("Life", HOUR, "Lives are full", "Come back and play"),
            row("Day1", DAY, "Day 1", "We miss you"), row("Day3", 3 * DAY, "Day 3", "Your reward waits"),
            row("Day5", 5 * DAY, "Day 5", "New levels are here"), row("Day15", 15 * DAY, "Day 15", "Come home"));

    private Application app;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void startTheGame() throws Exception
    {
        // Statics outlive a test method: start as a new process would, so the start initializes the manager.
        setStatic(bfgManager.class, "sInitialized", false);
        // The statics are private, so they are reset through reflection with setStatic.
        setStatic(LocalNotificationHelper.class, "sContext", null);
        setStatic(LocalNotificationManager.class, "sInstance", null);
        StandInStart.serve();
        Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 14:00 plus any delay used here stays inside the 10:00 to 23:00 window, so no alarm is
        // moved to 10:00 unless a test sets another time.
        localTimeIs(new Date().getTime(), 14, 0);
    }

    @Test
    public void initKeepsTheDefinitionsAndDeleteDefsRemovesThem()
    {
        LocalNotificationHelper.Init(DEFS);
        LocalNotificationHelper.ScheduleLifes(0);
        assertEquals("[10001]", alarms().keySet().toString());

        // Removes the definitions kept in the "NOTIFICATIONS" preferences, so ScheduleDays finds
        // none. The Life alarm already set stays.
        LocalNotificationHelper.DeleteDefs();
        LocalNotificationHelper.ScheduleDays();
        assertEquals("[10001]", alarms().keySet().toString());
        assertNull(app.getSharedPreferences("NOTIFICATIONS", Context.MODE_PRIVATE).getString("NOTIFICATIONS_DEFS", null));
    }

    @Test
    public void scheduleDaysAndScheduleLifesSetAlarmsAfterTheirDelays()
    {
        LocalNotificationHelper.Init(DEFS);
        long now = new Date().getTime();
        LocalNotificationHelper.ScheduleDays();
        // The argument adds seconds to Life's delay: 3600 + 120 = 3720 s, or now + 3,720,000 ms.
        // ScheduleDays sets only Day1, and later days follow in a chain.
        LocalNotificationHelper.ScheduleLifes(120);

        Map<Integer, Long> alarms = alarms();
        assertEquals("[10001, 10002]", alarms.keySet().toString());
        assertAbout(now + (HOUR + 120) * 1000L, alarms.get(10001));
        assertAbout(now + DAY * 1000L, alarms.get(10002));
    }

    @Test
    public void alarmPostsTheNotificationAndTheDaysFollowInAChain() throws Exception
    {
        LocalNotificationHelper.Init(DEFS);
        LocalNotificationHelper.ScheduleLifes(0);
        LocalNotificationHelper.ScheduleDays();

        // Chain: each Day alarm, when it fires, posts its notification and sets the next one. Day1
        // sets Day3, Day3 sets Day5, Day5 sets Day15, and Day15 sets none.
        fireNextAlarm();
        assertEquals("[10001: Lives are full | Come back and play]", posted());
        assertEquals("[10002]", alarms().keySet().toString());

        fireNextAlarm();
        assertEquals("[10002: Day 1 | We miss you]", posted());
        Notification day1 = notificationManager.getActiveNotifications()[0].getNotification();
        // Tapping the notification opens the game activity.
        Intent tapped = shadowOf(day1.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(app, BFGUnityPlayerActivity.class), tapped.getComponent());
        assertEquals("[10003]", alarms().keySet().toString());

        fireNextAlarm();
        assertEquals("[10004]", alarms().keySet().toString());
        fireNextAlarm();
        assertEquals("[10005]", alarms().keySet().toString());
        fireNextAlarm();
        // Only the notification just posted is active, and after Day15 no alarm is left, even
        // after a reboot.
        assertEquals("[10005: Day 15 | Come home]", posted());
        assertEquals("[]", alarms().keySet().toString());
        reboot();
        assertEquals("[]", alarms().keySet().toString());
    }

    @Test
    public void alarmOfAnotherPackageIsNeitherPostedNorFollowedUp()
    {
        LocalNotificationHelper.Init(DEFS);
        LocalNotificationHelper.ScheduleDays();

        // The data names another package, so the receiver neither posts nor sets Day3, and the
        // Day1 alarm stays.
        Intent alarm = new Intent(app, LocalNotificationBroadcastReciever.class);
        alarm.setData(Uri.parse("localnotification://com.example.othergame/10002"));
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[]", posted());
        assertEquals("[10002]", alarms().keySet().toString());
    }

    @Test
    public void dismissAndUnscheduleAllCancelAlarmKeptEntryAndNotification() throws Exception
    {
        LocalNotificationHelper.Init(DEFS);
        LocalNotificationHelper.ScheduleLifes(0);
        fireNextAlarm();
        LocalNotificationHelper.ScheduleLifes(0);
        LocalNotificationHelper.ScheduleDays();

        // Dismiss cancels Life's alarm, its kept entry (the reboot below doesn't bring it back),
        // and its posted notification, while Day1 stays.
        LocalNotificationHelper.Dismiss(LocalNotificationType.Life);
        assertEquals("[]", posted());
        assertEquals("[10002]", alarms().keySet().toString());
        reboot();
        assertEquals("[10002]", alarms().keySet().toString());

        fireNextAlarm();
        assertEquals("[10002: Day 1 | We miss you]", posted());
        // UnscheduleAll cancels every alarm, every kept entry and every posted notification.
        LocalNotificationHelper.UnscheduleAll();
        assertEquals("[]", posted());
        assertEquals("[]", alarms().keySet().toString());
        reboot();
        assertEquals("[]", alarms().keySet().toString());
    }

    @Test
    public void bootSetsEveryKeptAlarmAgain()
    {
        LocalNotificationHelper.Init(DEFS);
        LocalNotificationHelper.ScheduleLifes(0);
        LocalNotificationHelper.ScheduleDays();
        Map<Integer, Long> before = alarms();

        reboot();
        // The reboot brings back the same ids with the same trigger times.
        assertEquals(before, alarms());
    }

    @Test
    public void definitionRowsRules()
    {
        // A row with a wrong field count is logged; the rows before it stay, the rest are lost.
        LocalNotificationHelper.Init(defs(row("Life", HOUR, "L", "l"), "Day1@@@86400@@@RA==", row("Day3", 3 * DAY, "D", "d")));
        LocalNotificationHelper.ScheduleLifes(0);
        LocalNotificationHelper.ScheduleDays();
        LocalNotificationHelper.Schedule(LocalNotificationType.Day3, 0);
        // Only Life's alarm was set, so the malformed Day1 row and the Day3 row after it are gone.
        assertEquals("[10001]", alarms().keySet().toString());

        // A fifth field above 0 shortens the delays: Life to 7 s, others to 15 s a day (n is ignored).
        LocalNotificationHelper.UnscheduleAll();
        LocalNotificationHelper.Init(defs(row("Life", HOUR, "L", "l") + "@@@1", row("Day3", 3 * DAY, "D", "d") + "@@@1"));
        long now = new Date().getTime();
        LocalNotificationHelper.ScheduleLifes(500);
        LocalNotificationHelper.Schedule(LocalNotificationType.Day3, 0);
        Map<Integer, Long> alarms = alarms();
        assertAbout(now + 7000, alarms.get(10001));
        // Life fires 7 s later despite the 500 passed to ScheduleLifes, and Day3 fires after 3
        // days × 15 s = 45,000 ms.
        assertAbout(now + 45000, alarms.get(10003));

        // A type without a definition schedules nothing.
        LocalNotificationHelper.ScheduleDays();
        assertEquals("[10001, 10003]", alarms().keySet().toString());
    }

    @Test
    public void timesOutsideTenToElevenPmMoveToTheNextTenOClock()
    {
        LocalNotificationHelper.Init(DEFS);
        long now = new Date().getTime();
        // At 02:30 Life would fire at 03:30, so it moves to 10:00, which is 1 h + 6.5 h from now.
        localTimeIs(now, 2, 30);
        LocalNotificationHelper.ScheduleLifes(0);
        assertTenOClock(now + (HOUR + HOUR * 6 + HOUR / 2) * 1000L, alarms().get(10001));

        now = new Date().getTime();
        // At 22:15 Life would fire at 23:15, so it moves to 10:00 the next day, which is 1 h + 10
        // h 45 min from now.
        localTimeIs(now, 22, 15);
        LocalNotificationHelper.ScheduleLifes(0);
        assertTenOClock(now + (HOUR + HOUR * 10 + HOUR * 3 / 4) * 1000L, alarms().get(10001));
    }

    private static String row(String type, int delaySeconds, String title, String message)
    {
        // A row is type, delay in seconds, Base64 title and Base64 message, joined by "@@@"
        // without line wrapping.
        return type + "@@@" + delaySeconds + "@@@" + Base64.encodeToString(title.getBytes(), Base64.NO_WRAP)
                + "@@@" + Base64.encodeToString(message.getBytes(), Base64.NO_WRAP);
    }

    private static String defs(String... rows)
    {
        return String.join("@@@@@", rows);
    }

    /** Sets the default time zone so that atMs is at hour:minute local time. */
    private static void localTimeIs(long atMs, int hour, int minute)
    {
        // The offset is the target time of day minus atMs's time of day, taken modulo one day.
        // Example: atMs at 15:20 UTC with a 14:00 target gives -80 min, which floorMod turns into
        // 22 h 40 min.
        long offset = Math.floorMod((hour * 60L + minute) * 60000 - atMs, DAY * 1000L);
        // Offsets above 12 h become negative, so the 22 h 40 min example becomes -1 h 20 min.
        // SimpleTimeZone has no daylight saving, so the offset holds all year.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY * 500L ? offset - DAY * 1000L : offset), "test"));
    }

    private static void assertAbout(long expectedMs, long actualMs)
    {
        // The 5 s allowance covers the time between reading now and scheduling.
        assertTrue("off by " + (actualMs - expectedMs) + " ms", Math.abs(actualMs - expectedMs) < 5000);
    }

    private static void assertTenOClock(long expectedMs, long actualMs)
    {
        assertAbout(expectedMs, actualMs);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(actualMs);
        // The alarm must fall exactly at 10:00:00 in the zone set by localTimeIs.
        assertEquals(10 * HOUR, calendar.get(Calendar.HOUR_OF_DAY) * HOUR + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND));
    }

    /** Scheduled alarms: notification id (from the alarm's data) to trigger time. */
    private Map<Integer, Long> alarms()
    {
        Map<Integer, Long> alarms = new TreeMap<Integer, Long>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
        {
            // The alarm's saved intent carries the package as its authority and the notification
            // id as its last path segment. The TreeMap lists the ids in ascending order.
            Uri data = shadowOf(alarm.operation).getSavedIntent().getData();
            assertEquals(app.getPackageName(), data.getAuthority());
            alarms.put(Integer.parseInt(data.getLastPathSegment()), alarm.getTriggerAtMs());
        }
        return alarms;
    }

    /** As Android does when the earliest alarm is due. */
    private void fireNextAlarm() throws Exception
    {
        // Sends the PendingIntent of the earliest scheduled alarm, then runs the receiver's work
        // on the main looper.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reboot clears the alarms, then BOOT_COMPLETED comes. */
    private void reboot()
    {
        // cancelAll clears every alarm, as a reboot does, so only the alarms that the boot
        // broadcast sets again remain.
        alarmManager.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String posted()
    {
        Map<Integer, String> posted = new TreeMap<Integer, String>();
        for (StatusBarNotification shown : notificationManager.getActiveNotifications())
        {
            Notification notification = shown.getNotification();
            posted.put(shown.getId(), notification.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // Turns the map into the asserted form, so {10002=Day 1 | We miss you} becomes [10002: Day
        // 1 | We miss you].
        return posted.toString().replace("=", ": ").replace("{", "[").replace("}", "]");
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception
    {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null because the field is static.
        field.set(null, value);
    }
}
