/*
 * Tests the DownloadAppList screen, whose two fragments are tagged "0" for running and queued
 * downloads and "1" for completed records. The clear button shows only on the completed tab.
 * Downloads are started through MainActivity.activedown against a local GameCenterServer and then
 * cancelled from the list rows. Completed rows come from DownloadAppDb records plus files in the
 * download folder, and the clear dialog either drops records only or deletes their files too.
 */
package com.fenveren.game.view;

import static com.fenveren.game.TestSupport.await;
import static com.fenveren.game.TestSupport.download;
import static com.fenveren.game.TestSupport.network;
import static com.fenveren.game.TestSupport.offerApp;
import static com.fenveren.game.TestSupport.settle;
import static com.fenveren.game.TestSupport.startServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenveren.game.R;
import com.fenveren.game.activity.MainActivity;
import com.fenveren.game.bean.SaveAppBean;
import com.fenveren.game.db.DownloadAppDb;

import gamecenter.GameCenterServer;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadAppListTest {
    private GameCenterServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the empty-state message of the tab fragment with the given tag.
     */
    private static String missionText(DownloadAppList list, String tab) {
        return ((TextView) list.getSupportFragmentManager().findFragmentByTag(tab).getView()
                .findViewById(R.id.mission_text)).getText().toString();
    }

    private static ListView rows(DownloadAppList list, String tab) {
        return list.getSupportFragmentManager().findFragmentByTag(tab).getView().findViewById(R.id.download_list);
    }

    /**
     * Builds a completed-download record with a title made from the downrelid and a fixed "3M"
     * size.
     */
    private static SaveAppBean record(String downrelid, String packageName) {
        SaveAppBean bean = new SaveAppBean();
        bean.downrelid = downrelid;
        bean.packageName = packageName;
        bean.title = "游戏" + downrelid;
        bean.size = "3M";
        return bean;
    }

    @Test
    public void tabsSwitchBetweenDownloadingAndCompleted() {
        DownloadAppList list = Robolectric.buildActivity(DownloadAppList.class).setup().get();
        // INVISIBLE keeps the clear button's space in the layout while it is hidden on the
        // downloading tab.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.mydownload_clear).getVisibility());
        assertEquals("暂无下载任务", missionText(list, "0"));

        list.findViewById(R.id.complete).performClick();
        // Fragment transactions commit asynchronously, so they are run before the visibility
        // checks.
        list.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.VISIBLE, list.findViewById(R.id.mydownload_clear).getVisibility());
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("0").isHidden());
        assertEquals("无下载完成", missionText(list, "1"));

        list.findViewById(R.id.downloading).performClick();
        list.getSupportFragmentManager().executePendingTransactions();
        assertEquals(View.INVISIBLE, list.findViewById(R.id.mydownload_clear).getVisibility());
        assertFalse(list.getSupportFragmentManager().findFragmentByTag("0").isHidden());
        assertTrue(list.getSupportFragmentManager().findFragmentByTag("1").isHidden());
    }

    /** The row that shows the download of downrelid now. */
    private static View rowOf(ListView rows, String downrelid) {
        // Child i of a scrolled ListView shows adapter position getFirstVisiblePosition() + i,
        // since children exist only for visible rows; null means the record is not on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (downrelid.equals(((SaveAppBean) rows.getItemAtPosition(rows.getFirstVisiblePosition() + i)).downrelid)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private static void pressCancel(View row) {
        // Only an ACTION_DOWN is dispatched, so the cancel control is expected to act on
        // touch-down rather than on a click; the event times and coordinates are all zero.
        row.findViewById(R.id.cancel_downloading).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    @Test
    public void cancelDropsAQueuedRowOrStopsTheRunningOneAndStartsTheNext() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        // 50 KiB files at 100 ms per chunk keep download 1 running while the list is opened and
        // used.
        byte[] apk = new byte[50 * 1024];
        for (String id : new String[]{"1", "2", "3"}) {
            offerApp(server, id, "app" + id + ".apk", apk);
        }
        server.chunkDelayMillis = 100;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.activedown("{\"downrelid\":\"1\",\"uid\":\"\"}");
        assertTrue(await(() -> ShadowDialog.getLatestDialog() != null));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is expected for the running download.
        assertTrue(await(() -> shadowOf(notifications).size() == 1));
        for (String id : new String[]{"2", "3"}) {
            // Counting toasts tells each new toast apart from the previous one with the same text.
            int toasts = ShadowToast.shownToastCount();
            activity.activedown("{\"downrelid\":\"" + id + "\",\"uid\":\"\"}");
            assertTrue(await(() -> ShadowToast.shownToastCount() > toasts));
            assertEquals("已添加至正在下载", ShadowToast.getTextOfLatestToast());
        }

        DownloadAppList list = Robolectric.buildActivity(DownloadAppList.class).setup().get();
        ListView rows = rows(list, "0");
        // Three rows are expected: the running download and the two queued behind it.
        assertTrue(await(() -> rows.getChildCount() == 3));
        // The row shows the file name without its .apk extension.
        assertEquals("app1", ((TextView) rowOf(rows, "1").findViewById(R.id.packagename_download)).getText().toString());

        // A queued row is only dropped: the running download goes on.
        pressCancel(rowOf(rows, "3"));
        assertTrue(await(() -> rows.getChildCount() == 2 && rowOf(rows, "3") == null));
        settle();
        // A cancelled queued download sends no status report.
        assertTrue(server.downapkstatus.isEmpty());
        assertTrue(download("app1.apk").length() > 0);

        // The running row stops with its own id, and the queued one starts and finishes.
        pressCancel(rowOf(rows, "1"));
        // Removing the delay lets download 2, which starts after the cancel, finish quickly.
        server.chunkDelayMillis = 0;
        assertTrue(await(() -> server.downapkstatus.size() == 2));
        // Reports arrive in order: the cancel first, as status 2, then the finish, as status 1.
        assertEquals("2", server.downapkstatus.get(0).get("status"));
        assertEquals("1", server.downapkstatus.get(0).get("id"));
        assertEquals("1", server.downapkstatus.get(1).get("status"));
        assertEquals("2", server.downapkstatus.get(1).get("id"));
        DownloadAppDb db = DownloadAppDb.getInstance(activity);
        assertTrue(db.getAPPIfExist("2"));
        // A cancelled download leaves no record behind.
        assertFalse(db.getAPPIfExist("1"));
        assertEquals(apk.length, download("app2.apk").length());
        settle();
        // Settling and recounting shows that no later report came from the dropped download 3 or
        // the stopped download 1.
        assertEquals(2, server.downapkstatus.size());
        // The partial app1 file is left on disk.
        assertTrue(download("app1.apk").length() < apk.length);
        assertFalse(download("app3.apk").exists());
        assertTrue(await(() -> rows.getCount() == 0));
        assertEquals(View.VISIBLE, list.findViewById(R.id.no_download).getVisibility());
        // Once nothing runs, the list is empty, its empty view shows and the notification is gone.
        assertEquals(0, shadowOf(notifications).size());
    }

    /** A record of five.apk with its file in Download/, and the list opened on its completed tab. */
    private static DownloadAppList completedTabWithFive(DownloadAppDb db) throws Exception {
        db.insertApp(record("5", "five.apk"));
        // The download folder may not exist yet, so its parents are made before the one-byte file
        // is written.
        download("five.apk").getParentFile().mkdirs();
        Files.write(download("five.apk").toPath(), new byte[]{1});
        DownloadAppList list = Robolectric.buildActivity(DownloadAppList.class).setup().get();
        list.findViewById(R.id.complete).performClick();
        list.getSupportFragmentManager().executePendingTransactions();
        return list;
    }

    @Test
    public void completedTabInstallsAndDeletesRecords() throws Exception {
        DownloadAppDb db = DownloadAppDb.getInstance(RuntimeEnvironment.getApplication());
        DownloadAppList list = completedTabWithFive(db);
        ListView rows = rows(list, "1");
        assertTrue(await(() -> rows.getChildCount() == 1));
        View row = rows.getChildAt(0);
        // The name drops .apk, and the size comes from the record.
        assertEquals("five", ((TextView) row.findViewById(R.id.packagename_complete)).getText().toString());
        assertEquals("3M", ((TextView) row.findViewById(R.id.size_complete)).getText().toString());

        row.findViewById(R.id.install_complete).performClick();
        // The installer intent is read from the application's queue of started activities.
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.fenveren.gamewechat.fileprovider/download/five.apk", installer.getData().toString());

        row.findViewById(R.id.delete_complete).performClick();
        // Deleting a completed row removes its record but leaves the file on disk.
        assertFalse(db.getAPPIfExist("5"));
        assertEquals("无下载完成", missionText(list, "1"));
        assertTrue(download("five.apk").exists());

        // A row scrolled into view acts on the record that it shows now.
        for (int i = 1; i <= 12; i++) {
            // Twelve records, ids 1 to 12, make the list scroll to reach the last one, so rows are
            // recycled on the way.
            db.insertApp(record("" + i, i + ".apk"));
        }
        ActivityController<DownloadAppList> controller = Robolectric.buildActivity(DownloadAppList.class).setup();
        controller.get().findViewById(R.id.complete).performClick();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        ListView many = rows(controller.get(), "1");
        assertTrue(await(() -> many.getChildCount() > 0));
        // Scrolls in 100-pixel steps until position 11, the twelfth record, is visible, giving up
        // after 20 steps.
        for (int i = 0; i < 20 && many.getLastVisiblePosition() < 11; i++) {
            many.scrollListBy(100);
        }
        // The button on a recycled row must act on record 12, which that row now shows, not on the
        // record it first held.
        rowOf(many, "12").findViewById(R.id.delete_complete).performClick();
        assertFalse(db.getAPPIfExist("12"));
        // Record 5 was added again among the twelve, so eleven remain.
        assertEquals(11, db.getAllApp().size());

        // Turned, the list shows its downloading tab alone.
        controller.recreate();
        // The completed fragment is either not restored at all or comes back hidden.
        Fragment completed = controller.get().getSupportFragmentManager().findFragmentByTag("1");
        assertTrue(completed == null || completed.isHidden());
    }

    @Test
    public void clearDialogClearsRecordsOrAlsoDeletesFiles() throws Exception {
        DownloadAppDb db = DownloadAppDb.getInstance(RuntimeEnvironment.getApplication());
        DownloadAppList list = completedTabWithFive(db);

        list.findViewById(R.id.mydownload_clear).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // clear_clear drops every record but leaves the files.
        dialog.findViewById(R.id.clear_clear).performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(0, db.getAllApp().size());
        // Counting the adapter's items checks that the list was refreshed, not just the database.
        assertEquals(0, rows(list, "1").getCount());
        assertTrue(download("five.apk").exists());

        // Records written after a clear are kept and listed again.
        db.insertApp(record("6", "six.apk"));
        Files.write(download("six.apk").toPath(), new byte[]{1});
        assertTrue(db.getAPPIfExist("6"));
        list.findViewById(R.id.mydownload_clear).performClick();
        // clear_delete removes the records and the files they name.
        ShadowDialog.getLatestDialog().findViewById(R.id.clear_delete).performClick();
        settle();
        assertFalse(db.getAPPIfExist("6"));
        assertFalse(download("six.apk").exists());
        // A file with no record, as another app's, stays.
        assertTrue(download("five.apk").exists());

        list.findViewById(R.id.mydownload_clear).performClick();
        // clear_close only dismisses the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.clear_close).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The back button finishes the activity.
        list.findViewById(R.id.mydownload_back).performClick();
        assertTrue(list.isFinishing());
    }
}
