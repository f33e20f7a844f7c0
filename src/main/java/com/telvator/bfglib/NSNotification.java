/*
 * Carries a notification's name and the object it comes with; notificationWithName sets both
 * fields, and observers read them back through the two getters.
 */
package com.telvator.bfglib;

/**
 * A named notification with an optional payload, posted through NSNotificationCenter.
 */
public class NSNotification
{
    private String mName;
    private Object mObject;

    public NSNotification()
    {
    }

    /**
     * Either argument may be null; each is stored as given.
     */
    public static NSNotification notificationWithName(String name, Object object)
    {
        NSNotification note = new NSNotification();
        note.mName = name;
        note.mObject = object;
        return note;
    }

    public String getName()
    {
        return mName;
    }

    public Object getObject()
    {
        return mObject;
    }
}
