package com.telvator.bfglib.bfgutils;

import java.util.concurrent.CountDownLatch;

/**
 * A gate that starts closed: waitUntilOpen blocks its caller until some thread calls open. Once
 * open, it stays open.
 */
public class Gateway
{
    private static final String TAG = Gateway.class.getSimpleName();

    private final String mName;
    private final CountDownLatch mLatch = new CountDownLatch(1);

    public Gateway(String name)
    {
        mName = name;
    }

    public void open()
    {
        bfgLog.debug(TAG, String.format("Gateway '%s' opened", mName));
        mLatch.countDown();
    }

    public void waitUntilOpen()
    {
        try
        {
            mLatch.await();
        }
        catch (InterruptedException e)
        {
            bfgLog.w(TAG, String.format("Interrupted while waiting for gateway '%s'", mName));
            Thread.currentThread().interrupt();
        }
    }
}
