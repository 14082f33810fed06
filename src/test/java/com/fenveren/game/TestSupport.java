package com.fenveren.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.fenveren.game.activity.MainActivity;
import com.fenveren.game.db.DownloadAppDb;
import com.fenveren.game.utils.DownloadApp;

import gamecenter.GameCenterServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the tests share: the stand-in server behind the app's API settings, the device's state, and waiting for background work. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stand-in server and points the API settings at it. */
    public static GameCenterServer startServer() throws Exception {
        GameCenterServer server = new GameCenterServer();
        Application app = RuntimeEnvironment.getApplication();
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("07073_API_URL", server.apiUrl());
        meta.putString("07073_PORTAL_URL", server.apiUrl());
        reset();
        return server;
    }

    /** Mounts external storage and clears what one test leaves in the app's static state. */
    public static void reset() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadApp.state = DownloadApp.STATE.IDLE;
        Field db = DownloadAppDb.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
        // FileProvider keeps each authority's roots, made from the previous test's storage folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Puts an app's downdata info and its APK on the server, named as it downloads. */
    public static void offerApp(GameCenterServer server, String downrelid, String name, byte[] apk) throws Exception {
        server.apps.put(downrelid, new JSONObject().put("title", "游戏" + downrelid).put("icon", server.url("files/icon.png"))
                .put("size", apk.length / 1024 + "K").put("version", "1.0").put("down_url", server.url("files/" + name))
                .put("package_name", name).put("remark", "好玩"));
        server.files.put(name, apk);
    }

    /** A file in external Download/. */
    public static File download(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Download/" + name);
    }

    /** -1 for no network, else ConnectivityManager.TYPE_MOBILE or TYPE_WIFI. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static WebView web(MainActivity activity) {
        return (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webView)).getView();
    }

    /** Lets background work that is not expected to show anything run for a while. */
    public static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds, for at most 10 s. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
