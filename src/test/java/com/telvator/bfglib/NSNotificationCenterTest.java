/*
 * Exercises NSNotificationCenter through both its instance methods and its static AddObserver and
 * PostNotification forms. An observer registers an object, the name of a method taking an
 * NSNotification, a notification name and an optional sender, and a post invokes each matching
 * method. A zero delay delivers within the post call, while a positive delay goes through the main
 * looper. Every test uses defaultCenter and posts under its own notification name, so one test's
 * observers never match another test's posts.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NSNotificationCenterTest
{
    /**
     * Records each delivered note as "name:object", so a note named "filtered" from sender "A"
     * becomes "filtered:A". Its fail method always throws.
     */
    public static class Recorder
    {
        public final List<Object> got = new ArrayList<Object>();

        public void record(NSNotification note)
        {
            got.add(note.getName() + ":" + note.getObject());
        }

        public void fail(NSNotification note)
        {
            throw new IllegalStateException("observer failed");
        }
    }

    private final NSNotificationCenter center = NSNotificationCenter.defaultCenter();

    @Test
    public void sameObserverMethodAndNameAddedTwiceIsCalledOnce()
    {
        Recorder recorder = new Recorder();
        center.addObserver(recorder, "record", "twice", null);
        // The static AddObserver registers the same observer, method and name a second time, and
        // the single recorded entry shows the duplicate is folded into one.
        NSNotificationCenter.AddObserver(recorder, "record", "twice", null);
        // A delay of 0 delivers before postNotification returns, so the assert needs no looper
        // idling.
        center.postNotification(NSNotification.notificationWithName("twice", null), 0);
        assertEquals(List.of("twice:null"), recorder.got);
    }

    @Test
    public void aSenderEntryGetsOnlyThatSendersNotesANullSenderEntryGetsAll()
    {
        Recorder fromA = new Recorder();
        Recorder fromAny = new Recorder();
        center.addObserver(fromA, "record", "filtered", "A");
        center.addObserver(fromAny, "record", "filtered", null);
        // The posts come from "A", from "B" and from a null sender. The entry filtered to "A"
        // matches only the first, while the null-sender entry matches all three.
        for (String sender : new String[] {"A", "B", null})
        {
            NSNotificationCenter.PostNotification(NSNotification.notificationWithName("filtered", sender), 0);
        }
        assertEquals(List.of("filtered:A"), fromA.got);
        assertEquals(List.of("filtered:A", "filtered:B", "filtered:null"), fromAny.got);
    }

    @Test
    public void removeObserverDropsAllOfItsEntries()
    {
        Recorder removed = new Recorder();
        Recorder kept = new Recorder();
        center.addObserver(removed, "record", "one", null);
        center.addObserver(removed, "record", "two", "A");
        center.addObserver(kept, "record", "one", null);
        // removeObserver takes only the observer, so both of its entries go, though they differ in
        // name and sender. The other observer's entry stays.
        center.removeObserver(removed);
        center.postNotification(NSNotification.notificationWithName("one", null), 0);
        center.postNotification(NSNotification.notificationWithName("two", "A"), 0);
        assertEquals(List.of(), removed.got);
        assertEquals(List.of("one:null"), kept.got);
    }

    @Test
    public void aDelayedPostArrivesOnTheMainLooperAfterTheDelay()
    {
        Recorder recorder = new Recorder();
        center.addObserver(recorder, "record", "later", null);
        center.postNotification(NSNotification.notificationWithName("later", null), 500);
        // Idling 499 ms of the 500 ms delay leaves the note queued, and the next 1 ms reaches the
        // due time and delivers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(List.of(), recorder.got);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("later:null"), recorder.got);
    }

    @Test
    public void anObserverThatThrowsDoesNotStopTheOthers()
    {
        Recorder failing = new Recorder();
        Recorder recorder = new Recorder();
        // failing has two entries under one name: fail throws, and "noSuchMethod" names no method
        // of Recorder. recorder, added last, still gets the note.
        center.addObserver(failing, "fail", "throws", null);
        center.addObserver(failing, "noSuchMethod", "throws", null);
        center.addObserver(recorder, "record", "throws", null);
        center.postNotification(NSNotification.notificationWithName("throws", null), 0);
        assertEquals(List.of("throws:null"), recorder.got);
    }
}
