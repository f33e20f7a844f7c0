package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player (the engine is not rebuilt here): it keeps the current activity and
 * records each message sent to a Unity game object, for the host example and the tests.
 */
public class UnityPlayer
{
    public static Activity currentActivity;

    /** Each message as {gameObject, method, message}, in the order sent. */
    public static final List<String[]> sentMessages = new ArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        synchronized (sentMessages)
        {
            sentMessages.add(new String[] {gameObject, method, message});
        }
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
