/*
 * Runs MainActivity against a local GameCenterServer to check two flows. The upgrade check shows a
 * notice or goes straight to a progress dialog depending on bMust, and ends by opening the package
 * installer. activedown picks its path from the network type, reports to the server's downapkok
 * and downapkstatus lists, stores a DownloadAppDb record, and queues requests that arrive while a
 * download runs. Each test gets a fresh server serving a 20 KiB game.apk and waits through await
 * and settle before asserting.
 */
package com.fenveren.game.utils;

import static com.fenveren.game.TestSupport.await;
import static com.fenveren.game.TestSupport.download;
import static com.fenveren.game.TestSupport.network;
import static com.fenveren.game.TestSupport.offerApp;
import static com.fenveren.game.TestSupport.settle;
import static com.fenveren.game.TestSupport.startServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.fenveren.game.R;
import com.fenveren.game.activity.MainActivity;
import com.fenveren.game.db.DownloadAppDb;

import gamecenter.GameCenterServer;

import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadAppTest {
    private GameCenterServer server;
    /**
     * 20 * 1024 = 20480 bytes, served as game.apk and also passed as the body of each app offered
     * through offerApp.
     */
    private final byte[] apk = new byte[20 * 1024];

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // A non-zero fill lets the byte comparisons tell a fully written file from a zero-filled
        // one of the same length.
        Arrays.fill(apk, (byte) 7);
        server.files.put("game.apk", apk);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Publishes the update offer the server returns under the key "1/1001", pointing at the served
     * game.apk; bMust 1 is the forced case, which the must test expects to skip the notice.
     */
    private void offerVersion(String version, int bMust) throws Exception {
        server.versions.put("1/1001", new JSONObject().put("Version", version).put("bMust", bMust)
                .put("Url", server.url("files/game.apk")).put("ApkName", "game.apk").put("ApkSize", "20K")
                .put("updateTime", "2026-12-01").put("updateLog", "null"));
    }

    /**
     * Polls until the newest dialog holds viewId, then checks again and returns null if await gave
     * up, so callers assert non-null instead of catching an exception.
     */
    private static Dialog dialogWith(int viewId) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.findViewById(viewId) != null ? dialog : null;
    }

    /**
     * The one-element array lets the lambda keep the intent it pulled. Each poll takes the next
     * started intent off the shadow's queue, so an intent that is not ACTION_VIEW is passed over
     * for good. The expected content URI ends in download/ plus the file name.
     */
    private static void assertInstallerFor(MainActivity activity, String name) throws Exception {
        Intent[] installer = new Intent[1];
        assertTrue(await(() -> (installer[0] = shadowOf(activity).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(installer[0].getAction())));
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals("content://com.fenveren.gamewechat.fileprovider/download/" + name, installer[0].getData().toString());
    }

    @Test
    public void newerVersionShowsNoticeThenDownloadsAndOpensInstaller() throws Exception {
        offerVersion("2.0", 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 2.0 is newer than the 1.0 that the same-version test treats as current, so the notice
        // with its install button is expected.
        Dialog notice = dialogWith(R.id.install_immediately);
        assertNotNull(notice);
        // The message is expected to open with the version label followed by the offered number.
        assertTrue(((TextView) notice.findViewById(R.id.install_message)).getText().toString().startsWith("版本号：2.0"));

        // Pressing install swaps the notice for the download progress dialog, and the finished
        // download opens the installer.
        notice.findViewById(R.id.install_immediately).performClick();
        assertNotNull(dialogWith(R.id.download_new_progress));
        assertInstallerFor(activity, "game.apk");
        // The file in the download folder must match the served bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(download("game.apk").toPath()));
    }

    @Test
    public void checkUpgradeWithMustGoesStraightToProgress() throws Exception {
        // The activity starts before this offer is published, so the progress dialog can only come
        // from the explicit checkUpgrade call.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        offerVersion("1.5", 1);
        activity.checkUpgrade();
        assertNotNull(dialogWith(R.id.download_new_progress));
        assertInstallerFor(activity, "game.apk");
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        // Even with bMust 1, an offer equal to the current version raises no dialog once pending
        // work has settled.
        offerVersion("1.0", 1);
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void activedownOnWifiDownloadsRecordsAndReports() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        offerApp(server, "7", "seven.apk", apk);
        // Granting READ_PHONE_STATE and setting the device id lets the status report carry 860000
        // as its imei.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // activedown takes the request as JSON holding the app's downrelid and the user id.
        activity.activedown("{\"downrelid\":\"7\",\"uid\":\"u1\"}");

        assertNotNull(dialogWith(R.id.download_progress));
        // The file and record checks below rely on the download having finished by the time its
        // status report arrives.
        assertTrue(await(() -> server.downapkstatus.size() == 1));
        assertEquals("7", server.downapkok.get(0).get("downrelid"));
        assertEquals("u1", server.downapkok.get(0).get("uid"));
        // id 1 is this first download's id and status 1 a completed one; the list tests expect
        // status 2 for a stopped download.
        assertEquals("1", server.downapkstatus.get(0).get("id"));
        assertEquals("1", server.downapkstatus.get(0).get("status"));
        assertEquals("860000", server.downapkstatus.get(0).get("imei"));
        assertArrayEquals(apk, Files.readAllBytes(download("seven.apk").toPath()));
        assertTrue(DownloadAppDb.getInstance(activity).getAPPIfExist("7"));
        // The stored title comes from what offerApp published for id 7, since the request JSON
        // carries no title.
        assertEquals("游戏7", DownloadAppDb.getInstance(activity).getAllApp().get(0).title);

        // A repeat request for the same app reports again but still leaves a single record.
        activity.activedown("{\"downrelid\":\"7\",\"uid\":\"u1\"}");
        assertTrue(await(() -> server.downapkstatus.size() == 2));
        assertEquals(1, DownloadAppDb.getInstance(activity).getAllApp().size());
    }

    @Test
    public void activedownWithoutNetworkOnlyToasts() throws Exception {
        // With -1 as the network type the test expects no connection, so activedown should only
        // toast.
        network(-1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.activedown("{\"downrelid\":\"7\",\"uid\":\"\"}");
        assertEquals("当前无网络连接", ShadowToast.getTextOfLatestToast());
        // Settling first gives any stray request time to reach the server before the check that
        // none did.
        settle();
        assertTrue(server.downapkok.isEmpty());
    }

    @Test
    public void activedownOnMobileAsksFirstThenCancelsOrContinues() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        offerApp(server, "8", "eight.apk", apk);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.activedown("{\"downrelid\":\"8\",\"uid\":\"\"}");
        Dialog confirm = dialogWith(R.id.netmobile_cancel);
        // The mobile-network warning quotes the offered size, 20K, before anything is downloaded.
        assertEquals("检测到当前为移动网络，继续下载将消耗20K", ((TextView) confirm.findViewById(R.id.netmobile_message)).getText().toString());
        // The empty uid is reported as "0", and this report is sent before the user answers.
        assertEquals("0", server.downapkok.get(0).get("uid"));

        // Cancel closes the dialog, and afterwards nothing has been fetched or reported.
        confirm.findViewById(R.id.netmobile_cancel).performClick();
        assertFalse(confirm.isShowing());
        settle();
        assertFalse(download("eight.apk").exists());
        assertTrue(server.downapkstatus.isEmpty());

        activity.activedown("{\"downrelid\":\"8\",\"uid\":\"\"}");
        // Waiting for a dialog other than the dismissed one avoids pressing a button on the stale
        // dialog.
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != confirm));
        ShadowDialog.getLatestDialog().findViewById(R.id.netmobile_continue).performClick();
        // Continue downloads the whole 20480-byte file.
        assertTrue(await(() -> download("eight.apk").length() == apk.length));
    }
    @Test
    public void queuedDownloadsRunInTurnWithTheirOwnFilesAndIds() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        for (String id : new String[]{"1", "2", "3"}) {
            offerApp(server, id, "app" + id + ".apk", apk);
        }
        // A 40 ms delay per chunk keeps download 1 running while the next requests arrive.
        server.chunkDelayMillis = 40;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.activedown("{\"downrelid\":\"1\",\"uid\":\"\"}");
        assertNotNull(dialogWith(R.id.download_progress));
        activity.activedown("{\"downrelid\":\"2\",\"uid\":\"\"}");
        // The second request is queued and announced by a toast rather than started.
        assertTrue(await(() -> "已添加至正在下载".equals(ShadowToast.getTextOfLatestToast())));

        // The first finishes: its own file's installer and its own id.
        assertInstallerFor(activity, "app1.apk");
        assertTrue(await(() -> server.downapkstatus.size() == 1));
        assertEquals("1", server.downapkstatus.get(0).get("id"));

        // The queued one now runs, and a further request queues behind it.
        int toasts = ShadowToast.shownToastCount();
        // The same toast text may repeat, so the third request is confirmed by the toast count
        // rising rather than by its text.
        activity.activedown("{\"downrelid\":\"3\",\"uid\":\"\"}");
        assertTrue(await(() -> ShadowToast.shownToastCount() > toasts));
        // Installers open in request order, so the queue runs first in, first out.
        assertInstallerFor(activity, "app2.apk");
        assertInstallerFor(activity, "app3.apk");
        assertTrue(await(() -> server.downapkstatus.size() == 3));
        // Each app reports its own id with status 1 and keeps its own file and record.
        for (int i = 0; i < 3; i++) {
            assertEquals(String.valueOf(i + 1), server.downapkstatus.get(i).get("id"));
            assertEquals("1", server.downapkstatus.get(i).get("status"));
            assertArrayEquals(apk, Files.readAllBytes(download("app" + (i + 1) + ".apk").toPath()));
            assertTrue(DownloadAppDb.getInstance(activity).getAPPIfExist(String.valueOf(i + 1)));
        }
    }
}
