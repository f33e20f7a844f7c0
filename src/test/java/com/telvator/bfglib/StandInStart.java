package com.telvator.bfglib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfgunityandroid.BFGUnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unityhost.GameServerStandIn;

/**
 * For tests and the host example: the game-server stand-in with the server settings pointed at it,
 * then the start.
 */
public class StandInStart
{
    public static GameServerStandIn server;
    public static ActivityController<BFGUnityPlayerActivity> controller;

    /** Starts the stand-in once per JVM and points the settings at it. */
    public static GameServerStandIn serve() throws Exception
    {
        if (server == null)
        {
            server = GameServerStandIn.start();
            pointSettingsAt(server);
        }
        return server;
    }

    /** Points every server setting (the README's service settings) at the stand-in. */
    public static void pointSettingsAt(GameServerStandIn stand)
    {
        String base = stand.baseUrl();
        bfgSettings.initializeWithContext(RuntimeEnvironment.getApplication());
        bfgSettings.set("bfg_game_token_service", base);
        bfgSettings.set("bfg_active_placements_service_url", base + "/scenario/v1/scenario/gametoken/{GAME_TOKEN}/placements");
        bfgSettings.set("bfg_cross_sell_list_service_url", base + "/scenario/v1/scenario/gametoken/{GAME_TOKEN}/crossSellButtons");
        pointReportingAt(stand);
    }

    /** Points the reporting servers alone (telemetry, consent, KT) at the stand-in. */
    @SuppressWarnings("unchecked")
    public static void pointReportingAt(GameServerStandIn stand)
    {
        bfgSettings.set("bfg_reporting_server", stand.baseUrl());
        bfgSettings.set("bfg_gdpr_server", stand.baseUrl());
        ((java.util.Hashtable<String, Object>) bfgSettings.get("kontagent")).put("server", stand.baseUrl());
    }

    /** serve(), then the activity. */
    public static GameServerStandIn start() throws Exception
    {
        serve();
        controller = Robolectric.buildActivity(BFGUnityPlayerActivity.class).setup();
        return server;
    }

    /** Idles the main looper until the condition holds, for at most ms of real time. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException
    {
        return waitFor(condition, 10000);
    }

    /** The requests the stand-in got whose method, path or body contain part. */
    public static List<String> requests(String part)
    {
        List<String> found = new ArrayList<String>();
        for (GameServerStandIn.Request request : server.requests())
        {
            if (request.toString().contains(part))
            {
                found.add(request.toString());
            }
        }
        return found;
    }
}
