package com.fenveren.game;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fenveren.game.activity.MainActivity;

import gamecenter.GameCenterServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user would: the host's part is the game center stand-in server, whose data
 * offers a newer version, and a device that launches MainActivity. Prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        GameCenterServer server = TestSupport.startServer();
        server.versions.put("1/1001", new JSONObject().put("Version", "2.0").put("bMust", 0)
                .put("Url", server.url("files/game.apk")).put("ApkName", "game.apk").put("ApkSize", "1M")
                .put("updateTime", "2026-12-01").put("updateLog", "新玩法"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = TestSupport.web(activity);
        System.out.println("Loaded URL:  " + shadowOf(web).getLastLoadedUrl());
        System.out.println("User agent:  " + web.getSettings().getUserAgentString());
        System.out.println("Headers:     " + shadowOf(web).getLastAdditionalHttpHeaders());
        boolean notice = TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println("Update notice shown: " + notice);
        server.stop();
    }
}
