/*
 * Reads a distribution channel name from the installed APK. It scans the zip entries for one whose
 * name contains META-INF/channel_ and caches the result in the static channel field.
 */
package com.fenveren.game.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ManifestUtils {
    public static String channel;

    /**
     * 获取友盟渠道
     */
    public static String getUmengChannel(Context context) {
        return getChannel(context);
    }


    public static String getChannel(Context context) {
        // Only a non-empty result is cached, so when no entry matches, each call scans the APK
        // again.
        if (!TextUtils.isEmpty(channel)) {
            return channel;
        }
        String path = context.getApplicationInfo().sourceDir;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String entryName = zipEntry.getName();
                if (entryName.contains("META-INF/channel_")){
                    // Strips the prefix, so META-INF/channel_abc yields abc. The first matching
                    // entry in enumeration order wins.
                    channel = entryName.replaceAll("META-INF/channel_", "");
                    return channel;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            if (zipFile !=null){
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returned when no entry matches or the APK cannot be read.
        return "";
    }


}
