/*
 * Follows bfgGameTokenManager through the start and later waits. It posts
 * TOKEN_AVAILABLE_NOTIFICATION once the token arrives, caches the token, and answers waitForToken
 * listeners either from the cache or from a new request. The cached token is tied to the
 * game_service_token_environment setting. A missing game_service_identifier makes waitForToken
 * answer an error instead.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import static com.telvator.bfglib.StandInStart.requests;
import static com.telvator.bfglib.StandInStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.StandInStart;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTokenTest
{
    private final List<String> answers = new ArrayList<String>();
    private int available = 0;

    /**
     * Found by name through the "tokenAvailable" observer registration.
     */
    public void tokenAvailable(NSNotification note)
    {
        available++;
    }

    private final bfgGameTokenManager.TokenListener listener = new bfgGameTokenManager.TokenListener()
    {
        public void onError(Exception ex)
        {
            answers.add("error: " + ex.getMessage());
        }

        public void onCompletion(String token)
        {
            answers.add(token);
        }
    };

    @Test
    public void startFetchesATokenKeptForLanguageAndVersion() throws Exception
    {
        // The observer is registered before the start so the notification from the first fetch
        // cannot be missed.
        NSNotificationCenter.AddObserver(this, "tokenAvailable", bfgGameTokenManager.TOKEN_AVAILABLE_NOTIFICATION, null);
        StandInStart.start();

        assertTrue(waitFor(() -> available == 1));
        String token = bfgGameTokenManager.getCachedToken();
        List<String> asked = requests("/identity/gameTokens");
        assertEquals(1, asked.size());
        // The request is a POST carrying the shipped game_service_identifier as gameExternalId.
        assertTrue(asked.get(0), asked.get(0).startsWith("POST ") && asked.get(0).contains("\"gameExternalId\":\"game_google_f2p\""));

        bfgGameTokenManager.waitForToken(listener);
        // With a cached token the listener is answered before waitForToken returns, with no second
        // request.
        assertEquals(List.of(token), answers);

        // A token kept for another language or app version is not used: waiting asks for a new one.
        bfgSettings.set("game_service_token_environment", "xx_0.0");
        assertNull(bfgGameTokenManager.getCachedToken());
        // The new token arrives asynchronously, is different from the old one and becomes the
        // cached token, making two token requests in all.
        bfgGameTokenManager.waitForToken(listener);
        assertTrue(waitFor(() -> answers.size() == 2));
        assertNotEquals(token, answers.get(1));
        assertEquals(answers.get(1), bfgGameTokenManager.getCachedToken());
        assertEquals(2, requests("/identity/gameTokens").size());

        // Without the game's service id, waiting answers an error.
        bfgSettings.set("game_service_identifier", null);
        bfgGameTokenManager.waitForToken(listener);
        // The error is answered before waitForToken returns, since no wait comes before the
        // assert.
        assertEquals("error: No game service identifier", answers.get(2));
    }
}
