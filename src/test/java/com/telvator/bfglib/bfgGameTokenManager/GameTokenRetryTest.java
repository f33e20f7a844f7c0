/*
 * Checks bfgGameTokenManager's retry timing against a server whose /identity path fails with 500.
 * The loop moves the main looper's clock in 9.9 s and 0.1 s slices, showing that each retry comes
 * at 10 s and not before. Real-time waits between the slices let each HTTP request and its failure
 * finish off the looper. After the first request and ten retries, the waiting listener gets
 * exactly one error and no token is cached.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import static com.telvator.bfglib.StandInStart.requests;
import static com.telvator.bfglib.StandInStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfglib.StandInStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTokenRetryTest
{
    @Test
    public void aFailedRequestIsRetriedEvery10SecondsAtMost10Times() throws Exception
    {
        StandInStart.serve().failPath("/identity", 500);
        StandInStart.start();
        List<String> answers = new ArrayList<String>();
        bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener()
        {
            public void onError(Exception ex)
            {
                answers.add("error: " + ex.getMessage());
            }

            public void onCompletion(String token)
            {
                answers.add(token);
            }
        });

        for (int n = 1; n <= 11; n++)
        {
            final int count = n;
            assertTrue(waitFor(() -> requests("/identity/gameTokens").size() == count));
            // Looper time only moves through idleFor, so this real-time idle just lets the failure
            // arrive and the retry be scheduled.
            waitFor(() -> false, 300); // the failure arrives and the retry is set
            // 9.9 s of the 10 s interval passes without a new request, so the count stays the
            // same.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
            waitFor(() -> false, 100);
            assertEquals(count, requests("/identity/gameTokens").size());
            // The listener hears nothing until the 11th request has failed.
            assertEquals(count < 11 ? 0 : 1, answers.size());
            // The last 0.1 s makes the retry due. After the 11th failure none is scheduled, as the
            // final count of 11 shows.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        waitFor(() -> false, 500);
        assertEquals(11, requests("/identity/gameTokens").size());
        assertNull(bfgGameTokenManager.getCachedToken());
        // the waiting listener hears of the failure once the retries are spent
        assertEquals(List.of("error: Token refresh failed"), answers);
    }
}
