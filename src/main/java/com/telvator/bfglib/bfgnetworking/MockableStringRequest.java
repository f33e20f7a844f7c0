package com.telvator.bfglib.bfgnetworking;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * The library's string request: a plain Volley StringRequest that callers subclass for headers
 * and bodies.
 */
public class MockableStringRequest extends StringRequest
{
    public MockableStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener)
    {
        super(method, url, listener, errorListener);
    }
}
