/*
 * Stand-in for ShareSDK's share sheet (no share service is reachable here). show reports cancel
 * unless a run chose a platform first; then the customize callback fills that platform's content,
 * which is kept in lastShared, and the share reports complete.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

public class OnekeyShare {
    private static String chosenPlatform;
    public static Platform.ShareParams lastShared;

    private final Platform.ShareParams params = new Platform.ShareParams();
    private ShareContentCustomizeCallback customizeCallback;
    private PlatformActionListener callback;

    /** For a run: the platform the user picks in the next share sheet, or null to close it. */
    public static void choosePlatform(String name) {
        chosenPlatform = name;
    }

    public void setTitle(String title) {
        params.setTitle(title);
    }

    public void setTitleUrl(String titleUrl) {
        params.setTitleUrl(titleUrl);
    }

    public void setText(String text) {
        params.setText(text);
    }

    public void setImageUrl(String imageUrl) {
        params.setImageUrl(imageUrl);
    }

    public void setUrl(String url) {
        params.setUrl(url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.setSite(site);
    }

    public void setSiteUrl(String siteUrl) {
        params.setSiteUrl(siteUrl);
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        customizeCallback = callback;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        if (chosenPlatform == null) {
            callback.onCancel(null, Platform.ACTION_SHARE);
            return;
        }
        Platform platform = ShareSDK.getPlatform(chosenPlatform);
        Platform.ShareParams shared = new Platform.ShareParams();
        shared.putAll(params);
        customizeCallback.onShare(platform, shared);
        lastShared = shared;
        callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
    }
}
