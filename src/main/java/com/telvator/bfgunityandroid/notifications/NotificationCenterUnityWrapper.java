/*
 * Serializes an NSNotification to JSON with NotificationSerializer and passes it to Unity with
 * UnitySendMessage. That call invokes the named method on the named GameObject in the running
 * scene.
 */
package com.telvator.bfgunityandroid.notifications;

import com.telvator.bfglib.NSNotification;
import com.unity3d.player.UnityPlayer;

/**
 * Hands notifications to Unity as JSON, on the game object and method below.
 */
public class NotificationCenterUnityWrapper
{
    /**
     * Both names must match a GameObject in the scene and a method on it, or the message does not
     * arrive.
     */
    public static final String UNITY_GAME_OBJECT = "BFGNotificationCenter";
    public static final String UNITY_METHOD = "HandleNotification";

    private static final NotificationCenterUnityWrapper sInstance = new NotificationCenterUnityWrapper();

    public static NotificationCenterUnityWrapper GetInstance()
    {
        return sInstance;
    }

    public void HandleNotification(NSNotification note)
    {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, NotificationSerializer.notificationToJson(note));
    }
}
