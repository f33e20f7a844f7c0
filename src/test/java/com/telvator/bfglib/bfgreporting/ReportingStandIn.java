package com.telvator.bfglib.bfgreporting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.telvator.bfglib.StandInStart;
import com.telvator.bfgunityandroid.BFGUnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import unityhost.GameServerStandIn;

/**
 * For the reporting tests: the app started with its servers pointed at the game-server
 * stand-in, the KT service run as Android would, and waiting for the stand-in's requests.
 */
public class ReportingStandIn
{
    public static GameServerStandIn startApp() throws Exception
    {
        GameServerStandIn server = GameServerStandIn.start();
        // the start's own services (token, whitelist, cross-sell) go to the shared stand-in; this one hears reporting alone
        StandInStart.pointSettingsAt(StandInStart.serve());
        StandInStart.pointReportingAt(server);
        Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();
        return server;
    }

    /** Runs the starts of the KT service, in order, until none is left or maxRuns ran; answers how many ran. */
    public static int runKTService(int maxRuns)
    {
        Application app = RuntimeEnvironment.getApplication();
        int runs = 0;
        for (Intent next; runs < maxRuns && (next = shadowOf(app).getNextStartedService()) != null; runs++)
        {
            Robolectric.buildIntentService(bfgKTCustomEventManager.class, next).create().handleIntent().destroy();
        }
        return runs;
    }

    /** Idles the main looper until the stand-in has count requests in all, or 10 s have passed. */
    public static List<GameServerStandIn.Request> awaitRequests(GameServerStandIn server, int count) throws InterruptedException
    {
        StandInStart.waitFor(() -> server.requests().size() >= count);
        return server.requests();
    }

    /** The one request whose method and path start as given. */
    public static GameServerStandIn.Request find(List<GameServerStandIn.Request> requests, String methodAndPath)
    {
        GameServerStandIn.Request found = null;
        for (GameServerStandIn.Request request : requests)
        {
            if ((request.method + " " + request.path).startsWith(methodAndPath))
            {
                if (found != null)
                {
                    throw new AssertionError("More than one " + methodAndPath + " in " + requests);
                }
                found = request;
            }
        }
        if (found == null)
        {
            throw new AssertionError("No " + methodAndPath + " in " + requests);
        }
        return found;
    }
}
