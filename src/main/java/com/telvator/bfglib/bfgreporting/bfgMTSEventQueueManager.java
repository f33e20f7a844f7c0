/*
 * Holds reportable events in a list that is saved as JSON under the bfgSettings key "eventQueue"
 * and restored from it. Each public method only submits a task to one single-thread executor, so
 * loads, adds, removes and sends run one at a time in the order they were called. Building the
 * singleton submits a load first, which also resends every stored event, so later adds see the
 * restored list. Gson with a runtime type factory keeps the concrete params subclass of each event
 * across the save and the load. Adding to a full list evicts the earliest non-KPI event.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.RuntimeTypeAdapterFactory;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class bfgMTSEventQueueManager
{
    private static final String TAG = "bfgMTSEventQueueManager";

    private static final String AGE_REQUIREMENT_MET_KEY = "ageRequirementMet";

    /**
     * Replaced as a whole by loadEventList; add and remove lock on it while they change it and
     * save it.
     */
    private ArrayList<bfgReportableEvent> mEventList;

    private static bfgMTSEventQueueManager sInstance = null;

    /**
     * A single worker thread runs the queued tasks strictly in submission order.
     */
    private static ExecutorService sEventQueueExecutor = null;

    private bfgMTSEventQueueManager()
    {
        // The executor is created before the load is submitted, so the load is always the first
        // task to run.
        sEventQueueExecutor = Executors.newSingleThreadExecutor();
        mEventList = new ArrayList<>();
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
        // Stores 1000 as "mts_queue_size"; AddEventTask applies the same limit as the literal
        // 1000.
        bfgSettings.set("mts_queue_size", 1000);
    }

    /**
     * Lazy singleton; synchronized so only one instance and one executor are created.
     */
    public static synchronized bfgMTSEventQueueManager sharedInstance()
    {
        if(sInstance == null)
        {
            sInstance = new  bfgMTSEventQueueManager();
        }

        return sInstance;
    }

    public void loadSavedEvents()
    {
        sEventQueueExecutor.submit(new bfgMTSEventQueueManager.LoadStoredEventsTask());
    }

    public void sendSavedEvents()
    {
        sEventQueueExecutor.submit(new bfgMTSEventQueueManager.SendSavedEventsTask());
    }

    public void removeEventFromQueue(bfgReportableEvent pEvent)
    {
        sEventQueueExecutor.submit(new bfgMTSEventQueueManager.RemoveEventTask(pEvent));
    }

    public void addEventToQueue(bfgReportableEvent pEvent)
    {
        sEventQueueExecutor.submit(new bfgMTSEventQueueManager.AddEventTask(pEvent));
    }

    /**
     * Restores the list from settings and passes every event to the reporter, whether or not it
     * was already sent.
     */
    private class LoadStoredEventsTask implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                loadEventList();

                for (bfgReportableEvent event : mEventList)
                {
                    bfgEventReporter.sharedInstance().sendEvent(event);
                }
            }
            catch (Exception e)
            {
                bfgLog.e(TAG, "Failed to read: " + e);
            }
        }
    }

    /**
     * Sends again only the events that are not in flight, which avoids sending one event twice.
     */
    private class SendSavedEventsTask implements Runnable
    {

        @Override
        public void run()
        {
            if (mEventList.size() > 0)
            {
                for (bfgReportableEvent event : mEventList)
                {
                    if (!event.isInFlight())
                    {
                        bfgEventReporter.sharedInstance().sendEvent(event);
                    }
                }
            }
        }
    }

    /**
     * The event is removed by equals on bfgReportableEvent, then the whole remaining list is
     * saved.
     */
    private class RemoveEventTask implements Runnable
    {
        bfgReportableEvent mEvent;

        RemoveEventTask(bfgReportableEvent pEvent)
        {
            mEvent = pEvent;
        }

        @Override
        public void run()
        {
            synchronized (mEventList)
            {
                try
                {
                    mEventList.remove(mEvent);
                    saveEventList();
                }
                catch (Exception e)
                {
                    bfgLog.e(TAG, "Failed to read: " + e);
                }
            }
        }
    }

    private class AddEventTask implements Runnable
    {
        bfgReportableEvent mEvent;

        AddEventTask(bfgReportableEvent pEvent)
        {
            mEvent = pEvent;
        }

        @Override
        public void run()
        {
            synchronized (mEventList)
            {
                // Events are appended, so the first non-KPI event found is the oldest one. With
                // 1000 events the oldest non-KPI event is removed to make room. If all 1000 are
                // KPI, a new non-KPI event is dropped and a new KPI event is still added, which
                // gives 1001.
                if (mEventList.size() >= 1000)
                {
                    bfgReportableEvent oldEvent = null;

                    for (bfgReportableEvent event : mEventList)
                    {
                        if (!event.isKPI())
                        {
                            oldEvent = event;
                            break;
                        }
                    }

                    if (oldEvent != null)
                    {
                        bfgLog.debug(TAG, "Removing oldest non-KPI event");
                        mEventList.remove(oldEvent);
                    }
                    else if (!mEvent.isKPI())
                    {
                        bfgLog.debug(TAG, "Event queue is full, non-KPI event was not added to the queue");
                        return;
                    }
                }
                mEventList.add(mEvent);
                saveEventList();
            }
        }
    }

    /**
     * Writes the whole list each time, then bfgSettings.write persists it.
     */
    private void saveEventList()
    {
        if (mEventList != null)
        {
            synchronized (mEventList)
            {
                bfgLog.debug(TAG, "saving " + mEventList.size() + " events");
                // Records the subtype of each params object so that loadEventList restores the
                // same class. A new params subclass must be registered here and in loadEventList.
                final TypeAdapterFactory typeFactory = RuntimeTypeAdapterFactory
                        .of(bfgStandardParams.class)
                        .registerSubtype(bfgSessionEndParams.class)
                        .registerSubtype(bfgSessionStartParams.class)
                        .registerSubtype(bfgInstallParams.class)
                        .registerSubtype(bfgPurchaseParams.class)
                        .registerSubtype(bfgSDKReportingParams.class)
                        .registerSubtype(bfgCustomEventParams.class)
                        .registerSubtype(bfgExtraEventDataParams.class)
                        .registerSubtype(bfgStandardParams.class)
                        .registerSubtype(bfgMktTrackingEventParams.class)
                        .registerSubtype(bfgInterstitialTrackingParams.class)
                        .registerSubtype(bfgPushTrackingParams.class)
                        .registerSubtype(bfgPurchaseErrorParams.class);

                // Uses the same exclusion strategy as loadEventList, so the fields that are
                // written and the fields that are read match.
                final Gson gson = new GsonBuilder().registerTypeAdapterFactory(typeFactory).setExclusionStrategies(new bfgDeviceInfoExclusionStrat()).create();

                final String newEventList = gson.toJson(mEventList);
                bfgSettings.set("eventQueue", newEventList);
                bfgSettings.write();
            }
        }
    }

    private void loadEventList()
    {
        synchronized (mEventList)
        {
            // Null when nothing was ever saved; Gson.fromJson then returns null and the branch
            // below starts an empty list.
            final String eventString = bfgSettings.getString("eventQueue", null);

            final TypeAdapterFactory typeFactory = RuntimeTypeAdapterFactory
                    .of(bfgStandardParams.class)
                    .registerSubtype(bfgSessionEndParams.class)
                    .registerSubtype(bfgSessionStartParams.class)
                    .registerSubtype(bfgInstallParams.class)
                    .registerSubtype(bfgPurchaseParams.class)
                    .registerSubtype(bfgSDKReportingParams.class)
                    .registerSubtype(bfgCustomEventParams.class)
                    .registerSubtype(bfgExtraEventDataParams.class)
                    .registerSubtype(bfgStandardParams.class)
                    .registerSubtype(bfgMktTrackingEventParams.class)
                    .registerSubtype(bfgInterstitialTrackingParams.class)
                    .registerSubtype(bfgPushTrackingParams.class)
                    .registerSubtype(bfgPurchaseErrorParams.class);

            final Gson gson = new GsonBuilder().registerTypeAdapterFactory(typeFactory).setExclusionStrategies(new bfgDeviceInfoExclusionStrat()).create();
            final Type type = new TypeToken<ArrayList<bfgReportableEvent>>()
            {
            }.getType();

            mEventList = gson.fromJson(eventString, type);

            if (mEventList == null)
            {
                bfgLog.debug(TAG, "No stored events");
                mEventList = new ArrayList<>();
            }
            else {
                for (bfgReportableEvent event : mEventList)
                {
                    bfgMTSWrapperParams params = event.getParams();
                    if (params.data instanceof bfgCustomEventParams)
                    {
                        bfgCustomEventParams customEvent = (bfgCustomEventParams) params.data;

                        Hashtable<String, Object> eventData = customEvent.eventData;
                        if (eventData != null)
                        {
                            for (Map.Entry<String, Object> eachEntry : eventData.entrySet())
                            {
                                String key = eachEntry.getKey();
                                if (key != null && key.equals(AGE_REQUIREMENT_MET_KEY))
                                {
                                    Object value = eachEntry.getValue();
                                    //value gets loaded as double
                                    int intValue = ((Double) value).intValue();
                                    eachEntry.setValue((intValue));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            bfgLog.debug(TAG, "Recovering " + mEventList.size() + " events from disk");
        }
    }
}
