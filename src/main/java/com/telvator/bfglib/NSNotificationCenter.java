/*
 * Keeps a list of registrations, each pairing an observer and a method name with a notification
 * name and an optional sender filter. Posting either delivers at once on the caller's thread or
 * schedules delivery on the main looper. Delivery copies the matching registrations under the
 * lock, then calls each observer's method by reflection outside it. The static AddObserver and
 * PostNotification both go through one shared default center.
 */
package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers notifications by name to observers, calling the observer's named method with the
 * NSNotification by reflection.
 */
public class NSNotificationCenter
{
    private static final String TAG = NSNotificationCenter.class.getSimpleName();

    /**
     * The center that the static AddObserver and PostNotification use, created when the class
     * loads.
     */
    private static final NSNotificationCenter sDefaultCenter = new NSNotificationCenter();

    private static class Entry
    {
        final Object observer;
        final String method;
        final String name;
        final Object sender;

        Entry(Object observer, String method, String name, Object sender)
        {
            this.observer = observer;
            this.method = method;
            this.name = name;
            this.sender = sender;
        }
    }

    /**
     * Every read and change of this list happens while holding the center's lock.
     */
    private final List<Entry> mEntries = new ArrayList<Entry>();

    public static NSNotificationCenter defaultCenter()
    {
        return sDefaultCenter;
    }

    /**
     * The same observer, method and name is kept once, however often it is added.
     */
    public synchronized void addObserver(Object observer, String method, String name, Object sender)
    {
        for (Entry entry : mEntries)
        {
            // Observers are compared by identity, and method and name by equals. The sender plays
            // no part in the match, so a second add with another sender keeps the first sender.
            if (entry.observer == observer && entry.method.equals(method) && entry.name.equals(name))
            {
                return;
            }
        }
        mEntries.add(new Entry(observer, method, name, sender));
    }

    public synchronized void removeObserver(Object observer)
    {
        // Walks backwards so that removing index i does not shift entries not yet visited. Every
        // entry of the observer is dropped, matched by identity.
        for (int i = mEntries.size() - 1; i >= 0; i--)
        {
            if (mEntries.get(i).observer == observer)
            {
                mEntries.remove(i);
            }
        }
    }

    /**
     * Delivers at once on the calling thread for a delay of 0, else after the delay on the main
     * looper.
     */
    public void postNotification(final NSNotification notification, int delayMs)
    {
        // A delay of 0 or less runs deliver before postNotification returns. A delay of 500 runs
        // it about half a second later on the main thread, whatever thread posted.
        if (delayMs <= 0)
        {
            deliver(notification);
        }
        else
        {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    deliver(notification);
                }
            }, delayMs);
        }
    }

    private void deliver(NSNotification notification)
    {
        // Matches are copied under the lock and invoked outside it. An observer can then add or
        // remove observers from its callback without a ConcurrentModificationException on
        // mEntries, and the lock is not held while observer code runs.
        List<Entry> matches = new ArrayList<Entry>();
        synchronized (this)
        {
            for (Entry entry : mEntries)
            {
                // An entry with a null sender accepts any notification object; otherwise the
                // notification's object must be that very instance.
                if (entry.name.equals(notification.getName()) && (entry.sender == null || entry.sender == notification.getObject()))
                {
                    matches.add(entry);
                }
            }
        }
        for (Entry entry : matches)
        {
            try
            {
                // The method is looked up again on every delivery and must take one NSNotification
                // parameter.
                findMethod(entry.observer.getClass(), entry.method).invoke(entry.observer, notification);
            }
            catch (Exception e)
            {
                // A missing method, or an exception thrown inside it and wrapped by invoke, is
                // logged, and the remaining observers still run.
                bfgLog.e(TAG, "Observer failed for " + notification.getName() + ": " + entry.method, e);
            }
        }
    }

    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException
    {
        // Climbs from the observer's class through its superclasses, because getDeclaredMethod
        // sees only the methods declared on that one class, private ones included.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            try
            {
                Method method = c.getDeclaredMethod(name, NSNotification.class);
                // Lets private and package-private observer methods be invoked too.
                method.setAccessible(true);
                return method;
            }
            catch (NoSuchMethodException e)
            {
                // look in the superclass
            }
        }
        // Reached after Object has been checked with no match; deliver logs this as a failed
        // observer.
        throw new NoSuchMethodException(name);
    }

    /**
     * These two static forms act on the default center.
     */
    public static void AddObserver(Object observer, String method, String name, Object sender)
    {
        defaultCenter().addObserver(observer, method, name, sender);
    }

    public static void PostNotification(NSNotification notification, int delayMs)
    {
        defaultCenter().postNotification(notification, delayMs);
    }
}
