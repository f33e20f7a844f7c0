package com.telvator.bfglib.bfgnetworking;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, made on first use from the application context.
 * Responses are delivered on the main thread.
 */
public class bfgVolley
{
    private static bfgVolley sInstance = null;

    private final RequestQueue mRequestQueue;

    private bfgVolley(Context context)
    {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized bfgVolley getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new bfgVolley(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request)
    {
        mRequestQueue.add(request);
    }
}
