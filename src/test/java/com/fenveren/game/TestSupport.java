package com.fenveren.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import gamecenter.GameCenterServer;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the stand-in server behind the app's API settings, and waiting for background work. */
public final class TestSupport {
    private TestSupport() {
    }

    public static GameCenterServer startServer() throws Exception {
        GameCenterServer server = new GameCenterServer();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("07073_API_URL", server.apiUrl());
        meta.putString("07073_PORTAL_URL", server.apiUrl());
        return server;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
