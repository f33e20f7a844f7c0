package com.telvator.bfglib.bfgnetworking;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request answering the raw bytes of the response body, e.g. a file download.
 */
public class InputStreamVolleyRequest extends Request<byte[]>
{
    private final Response.Listener<byte[]> mListener;
    private final HashMap<String, String> mParams;

    /**
     * @param params form parameters sent as the body of a POST or PUT; may be null
     * @param noCache true to keep the response out of Volley's cache
     */
    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, HashMap<String, String> params, boolean noCache)
    {
        super(method, url, errorListener);
        mListener = listener;
        mParams = params;
        setShouldCache(!noCache);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError
    {
        return mParams;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response)
    {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response)
    {
        mListener.onResponse(response);
    }
}
