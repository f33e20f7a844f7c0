/*
 * Replays a calls file, line by line, against the app's BFGUnityPlayerActivity under Robolectric,
 * with GameServerStandIn in place of the servers, and prints what the app did after each line.
 * play() starts the server and the activity. For each line that is not blank and not a # comment,
 * it runs the line, runs the main looper and any started IntentServices, then reports. run() reads
 * each line as an @-command, a "new" construction, or a static call with chained instance calls.
 * invoke() and convert() pick a public member by its name and argument count whose JSON arguments
 * convert. report() keeps counters and an identity set so it prints only what is new.
 */
package unityhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.telvator.bfglib.StandInStart;
import com.telvator.bfgunityandroid.BFGUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The Unity host example, not a test: it plays Unity's and Android's part from a calls file (System
 * property "calls"; syntax in the README) against the app, with the game's servers stood in by
 * GameServerStandIn, and prints what the app did. Run it with
 * mvn -B -q test -Dtest=UnityHost -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    private static final Object NO_MATCH = new Object();
    private static final Object VOID = new Object()
    {
        @Override
        public String toString()
        {
            return "(void)";
        }
    };

    private GameServerStandIn mServer;
    private ActivityController<BFGUnityPlayerActivity> mController;
    private int mUnitySeen = 0;
    private int mDialogsSeen = 0;
    private final Set<Notification> mNotificationsSeen = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());

    @Test
    public void play() throws Exception
    {
        mServer = GameServerStandIn.start();
        try
        {
            StandInStart.pointSettingsAt(mServer);

            mController = Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();
            idle();
            report(); // what the start did
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
            {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                {
                    continue;
                }
                String result;
                try
                {
                    result = run(line);
                }
                catch (Throwable e)
                {
                    // Reflection wraps what the called method throws in InvocationTargetException,
                    // so its cause is printed. Any other throw, such as invoke's
                    // NoSuchMethodException, is printed as it is.
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    result = "threw " + cause.getClass().getName() + ": " + cause.getMessage();
                }
                idle();
                print("call " + line + " -> " + result);
                report();
            }
        }
        finally
        {
            mServer.stop();
        }
    }

    private String run(String line) throws Exception
    {
        String[] words = line.split("\\s+", 3);
        switch (words[0])
        {
        case "@wait":
            waitFor(Long.parseLong(words[1]));
            return "(void)";
        case "@alarms":
            ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
            List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<ShadowAlarmManager.ScheduledAlarm>(alarms.getScheduledAlarms());
            Collections.sort(due);
            for (ShadowAlarmManager.ScheduledAlarm alarm : due)
            {
                alarms.fireAlarm(alarm);
                idle();
                report();
            }
            return due.size() + " fired";
        case "@boot":
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            return "(void)";
        case "@open":
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(words[2].trim()));
            return String.valueOf(Robolectric.buildActivity(Class.forName(words[1]).asSubclass(Activity.class), intent).setup().get());
        case "@pause":
            mController.pause();
            return "(void)";
        case "@resume":
            mController.resume();
            return "(void)";
        case "new":
            Class<?> type = Class.forName(words[1]);
            String rest = words.length > 2 ? words[2] : "";
            int end = arrayEnd(rest);
            String call = rest.substring(end).trim();
            int space = call.indexOf(' ');
            Object instance = invoke(type, null, null, rest.substring(0, end));
            return String.valueOf(invoke(type, instance, call.substring(1, space < 0 ? call.length() : space), space < 0 ? "" : call.substring(space)));
        default:
            int dot = words[0].lastIndexOf('.');
            String args = line.substring(words[0].length()).trim();
            int argsEnd = arrayEnd(args);
            Object result = invoke(Class.forName(words[0].substring(0, dot)), null, words[0].substring(dot + 1), args.substring(0, argsEnd));
            // then instance calls on each result, as Unity's CallStatic<AndroidJavaObject>(...).Call(...)
            for (String then = args.substring(argsEnd).trim(); then.startsWith("."); )
            {
                int nameEnd = then.indexOf(' ');
                String name = then.substring(1, nameEnd < 0 ? then.length() : nameEnd);
                String thenArgs = nameEnd < 0 ? "" : then.substring(nameEnd).trim();
                int thenEnd = arrayEnd(thenArgs);
                result = invoke(result.getClass(), result, name, thenArgs.substring(0, thenEnd));
                then = thenArgs.substring(thenEnd).trim();
            }
            return String.valueOf(result);
        }
    }

    /** Calls the public method (or constructor, when name is null) that takes the JSON array's arguments. */
    private Object invoke(Class<?> type, Object instance, String name, String json) throws Exception
    {
        JSONArray args = new JSONArray(json.trim().isEmpty() ? "[]" : json.trim());
        List<Executable> candidates = new ArrayList<Executable>();
        Collections.addAll(candidates, name == null ? type.getConstructors() : type.getMethods());
        // Class.getMethods() returns methods in no fixed order. So when two overloads take the
        // same count and both accept the converted arguments, which one runs is not fixed.
        for (Executable candidate : candidates)
        {
            if ((name != null && !candidate.getName().equals(name)) || candidate.getParameterCount() != args.length())
            {
                continue;
            }
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length && values != null; i++)
            {
                values[i] = convert(args.get(i), candidate.getParameterTypes()[i]);
                if (values[i] == NO_MATCH)
                {
                    values = null;
                }
            }
            if (values == null)
            {
                continue;
            }
            if (candidate instanceof Constructor)
            {
                return ((Constructor<?>) candidate).newInstance(values);
            }
            Object result = ((Method) candidate).invoke(instance, values);
            return ((Method) candidate).getReturnType() == void.class ? VOID : result;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " taking " + args);
    }

    private Object convert(Object value, Class<?> to)
    {
        if (value == JSONObject.NULL)
        {
            return to.isPrimitive() ? NO_MATCH : null;
        }
        if ("$activity".equals(value))
        {
            return to.isInstance(UnityPlayer.currentActivity) ? UnityPlayer.currentActivity : NO_MATCH;
        }
        if (value instanceof String && to.isEnum())
        {
            return Enum.valueOf(to.asSubclass(Enum.class), (String) value);
        }
        if (value instanceof String)
        {
            return to.isAssignableFrom(String.class) ? ((String) value).replace("$server", mServer.baseUrl()) : NO_MATCH;
        }
        if (value instanceof Boolean)
        {
            return to == boolean.class || to.isAssignableFrom(Boolean.class) ? value : NO_MATCH;
        }
        if (value instanceof Number)
        {
            Number number = (Number) value;
            if (to == int.class || to == Integer.class) return number.intValue();
            if (to == long.class || to == Long.class) return number.longValue();
            if (to == double.class || to == Double.class) return number.doubleValue();
            if (to == float.class || to == Float.class) return number.floatValue();
            if (to == short.class || to == Short.class) return number.shortValue();
            return to.isAssignableFrom(Number.class) ? number : NO_MATCH;
        }
        if (value instanceof JSONArray && to.isAssignableFrom(String[].class))
        {
            JSONArray array = (JSONArray) value;
            String[] strings = new String[array.length()];
            for (int i = 0; i < strings.length; i++)
            {
                strings[i] = array.isNull(i) ? null : (String) convert(array.opt(i).toString(), String.class);
            }
            return strings;
        }
        if (value instanceof JSONObject && to.isAssignableFrom(Hashtable.class))
        {
            return table((JSONObject) value);
        }
        return NO_MATCH;
    }

    private Object plain(Object value)
    {
        if (value instanceof JSONObject)
        {
            return table((JSONObject) value);
        }
        if (value instanceof JSONArray)
        {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) value).length(); i++)
            {
                list.add(plain(((JSONArray) value).opt(i)));
            }
            return list;
        }
        return value instanceof String ? ((String) value).replace("$server", mServer.baseUrl()) : value;
    }

    private Hashtable<String, Object> table(JSONObject json)
    {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            if (!json.isNull(key))
            {
                table.put(key, plain(json.opt(key)));
            }
        }
        return table;
    }

    /** The index just past the JSON array that starts text (0 when text starts with no array). */
    private static int arrayEnd(String text)
    {
        // A ']' inside a JSON string does not close the array. Example: for "[1] .x", '[' raises
        // depth to 1 and ']' at index 2 brings it back to 0, so the result is 3. For " .x", the
        // '.' sits at depth 0 and gives 0.
        int depth = 0;
        boolean inString = false;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (inString)
            {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            }
            else if (c == '"') inString = true;
            else if (c == '[') depth++;
            else if (c == ']' && --depth == 0) return i + 1;
            else if (depth == 0 && !Character.isWhitespace(c)) return 0;
        }
        return text.length();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Android's part: each service the app started runs (the app's one service, the KT queue, is an IntentService)
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
        {
            try
            {
                Robolectric.buildIntentService(Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class), started).create().handleIntent().destroy();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Idles the main looper for ms of real time, moving its clock on with real time. */
    private static void waitFor(long ms) throws InterruptedException
    {
        long start = System.currentTimeMillis();
        long last = start;
        // The looper clock moves by the real time elapsed, capped at start + ms, so its total
        // advance is exactly ms. For example, with ms = 50, steps of about 20 ms end with a
        // shorter step that stops the clock at 50.
        while (last - start < ms)
        {
            idle();
            Thread.sleep(20);
            long now = Math.min(System.currentTimeMillis(), start + ms);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        idle();
    }

    /** Prints what the app did since the last report. */
    private void report()
    {
        synchronized (UnityPlayer.sentMessages)
        {
            for (; mUnitySeen < UnityPlayer.sentMessages.size(); mUnitySeen++)
            {
                String[] m = UnityPlayer.sentMessages.get(mUnitySeen);
                print("unity " + m[0] + " " + m[1] + " " + m[2]);
            }
        }
        for (GameServerStandIn.Request request : mServer.newRequests())
        {
            print("server " + request);
        }
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : notifications.getActiveNotifications())
        {
            if (mNotificationsSeen.add(posted.getNotification()))
            {
                Bundle extras = posted.getNotification().extras;
                print("notification " + posted.getId() + " " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        List<Intent> startedIntents = new ArrayList<Intent>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
        {
            startedIntents.add(0, next); // the latest comes first
        }
        for (Intent started : startedIntents)
        {
            String text = "intent " + started.getAction() + " " + started.getDataString();
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null)
            {
                Object streams = inner.getExtras() == null ? null : inner.getExtras().get(Intent.EXTRA_STREAM);
                text += " (" + inner.getAction() + " " + inner.getType() + " " + streams + ")";
            }
            print(text);
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; mDialogsSeen < dialogs.size(); mDialogsSeen++)
        {
            Dialog dialog = dialogs.get(mDialogsSeen);
            TextView message = dialog.findViewById(android.R.id.message);
            CharSequence title = dialog instanceof AlertDialog ? ((ShadowAlertDialog) shadowOf(dialog)).getTitle() : shadowOf(dialog).getTitle();
            CharSequence text = dialog instanceof AlertDialog ? ((ShadowAlertDialog) shadowOf(dialog)).getMessage() : null;
            print("dialog " + title + " | " + text + " | " + (message == null ? null : message.getTextSize()));
        }
    }

    private static void print(String line)
    {
        System.out.println(line);
        System.out.flush();
    }
}
