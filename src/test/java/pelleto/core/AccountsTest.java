package pelleto.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.ravesocial.sdk.RaveSocial;

import com.telvator.bfgunityandroid.BFGUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import com.telvator.bfglib.StandInStart;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest
{
    @Before
    public void start() throws Exception
    {
        StandInStart.serve();
        Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();
        // Messages sent during the start are cleared, so lastUnityMessage only sees what each test
        // causes.
        UnityPlayer.sentMessages.clear();
    }

    private String lastUnityMessage()
    {
        // Runs queued main-thread work first, so a message posted from there has already been
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        String[] message = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        assertEquals("BFGNotificationCenter", message[0]);
        assertEquals("HandleNotification", message[1]);
        return message[2];
    }

    @Test
    public void accountCallsAnswerForTheSignedInUserAndFacebookToken()
    {
        assertNull(bfgRaveUnityWrapperRobinHood.CurrentRaveEmail());
        assertNull(bfgRaveUnityWrapperRobinHood.CurrentFacebookId());
        assertEquals("", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenTokenString());
        assertEquals("", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenPermissions());

        bfgRaveUnityWrapperRobinHood.ConnectToFacebook();
        // The error text has the form "Error:<digits>:No user is signed in", and the code in the
        // middle isn't pinned.
        assertTrue(lastUnityMessage().matches("\\{\"name\":\"BFG_RAVE_FACEBOOK_CONNECT\", \"arg\":\\{\"error\":\"Error:\\d+:No user is signed in\"\\}\\}"));
        assertEquals("", bfgRaveUnityWrapperRobinHood.GetFBAccessTokenUserId());

        RaveSocial.loginAs("alice@example.org");
        assertEquals("alice@example.org", bfgRaveUnityWrapperRobinHood.CurrentRaveEmail());
        bfgRaveUnityWrapperRobinHood.ConnectToFacebook();
        assertEquals("{\"name\":\"BFG_RAVE_FACEBOOK_CONNECT\", \"arg\":{\"error\":\"\"}}", lastUnityMessage());

        String userId = bfgRaveUnityWrapperRobinHood.GetFBAccessTokenUserId();
        assertTrue(userId.matches("\\d+"));
        assertEquals(userId, bfgRaveUnityWrapperRobinHood.CurrentFacebookId());
        assertEquals(32, bfgRaveUnityWrapperRobinHood.GetFBAccessTokenTokenString().length());
        // The permissions are sorted through a TreeSet, so the order they come back in doesn't
        // matter.
        assertEquals("email,public_profile", String.join(",", new java.util.TreeSet<String>(
                java.util.Arrays.asList(bfgRaveUnityWrapperRobinHood.GetFBAccessTokenPermissions().split(",")))));
        long expiry = Long.parseLong(bfgRaveUnityWrapperRobinHood.GetFBAccessTokenExpireDate());
        long sixtyDays = 60L * 24 * 60 * 60;
        // The expiry is in seconds since the epoch, about 60 days from now (5,184,000 s), within
        // 60 s.
        assertTrue(Math.abs(expiry - (System.currentTimeMillis() / 1000 + sixtyDays)) < 60);
    }

    @Test
    public void loginStatusReachesUnity()
    {
        RaveSocial.loginAs("bob@example.org");
        assertEquals("{\"name\":\"BFG_RAVE_EXTERNALCALLBACK_LOGGEDIN\", \"arg\":\"\"}", lastUnityMessage());
        RaveSocial.logOut();
        assertEquals("{\"name\":\"BFG_RAVE_EXTERNALCALLBACK_LOGGEDOUT\", \"arg\":\"\"}", lastUnityMessage());
        // An empty address fails with a login error, and no user is signed in afterwards.
        RaveSocial.loginAs("");
        assertEquals("{\"name\":\"BFG_RAVE_EXTERNALCALLBACK_LOGINERROR\", \"arg\":\"An e-mail address is required\"}", lastUnityMessage());
        assertNull(bfgRaveUnityWrapperRobinHood.CurrentRaveEmail());
    }
}
