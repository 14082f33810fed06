/*
 * Deletes the app's cached data: the X5 WebView cache through QbSdk, the internal and external
 * cache folders, and the app_webview folder under the data directory. showCleanDialog asks first
 * and then runs the static clearAllCache, which can also be called without a dialog. Either way
 * the listener is told synchronously, on the calling thread, after the deletions.
 */
package com.fenveren.game.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.fenveren.game.listener.CleanCacheListener;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;

/**
 * 清除应用缓存（含 WebView 缓存）
 */
public class CleanCache {
    private Context context;

    public CleanCache(Context context) {
        this.context = context;
    }

    /**
     * Only the confirm button clears and notifies the listener; cancelling just closes the dialog
     * and the listener is never called.
     */
    public void showCleanDialog(final CleanCacheListener listener) {
        new AlertDialog.Builder(context)
                .setTitle("确定清除缓存吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearAllCache(context.getApplicationContext(), true, listener);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * @param showToast 清除后是否提示
     */
    public static void clearAllCache(Context context, boolean showToast, CleanCacheListener listener) {
        QbSdk.clearAllWebViewCache(context, true);
        deleteDir(context.getCacheDir());
        // getExternalCacheDir can return null when external storage is unavailable; deleteDir
        // returns early on null.
        deleteDir(context.getExternalCacheDir());
        deleteDir(new File(context.getApplicationInfo().dataDir, "app_webview"));
        if (showToast) {
            Toast.makeText(context, "缓存已清除", Toast.LENGTH_SHORT).show();
        }
        // Called unconditionally, so listener must not be null.
        listener.cleanComplete();
    }

    /**
     * Empties dir recursively but keeps dir itself; a failed delete is ignored and leaves the file
     * in place.
     */
    private static void deleteDir(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDir(file);
                }
                file.delete();
            }
        }
    }
}
