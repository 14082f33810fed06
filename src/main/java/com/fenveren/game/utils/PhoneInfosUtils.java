/*
 * Static getters for device details. They cover Build fields for model, SDK, release, product,
 * host, board and brand, a kernel version parsed from /proc/version, and the Wi-Fi MAC address
 * reported by WifiManager.
 */
package com.fenveren.game.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PhoneInfosUtils {

    public static Context context;

    public static String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    public static String getSdkVersion() {
        return android.os.Build.VERSION.SDK;
    }

    public static String getRelease() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getProduct() {
        return android.os.Build.PRODUCT;
    }

    public static String getHost() {
        return android.os.Build.HOST;
    }

    public static String getBoard() {
        return android.os.Build.BOARD;
    }

    public static String getBrand() {
        return android.os.Build.BRAND;

    }

    public static String getKernelVersion() {
        String kernelVersion = "";
        InputStream inputStream = null;
        //获取内核版本
        Process pro = null;
        try {
            // Runs cat as a child process. All of its output lines are then joined into one string
            // without separators.
            pro = Runtime.getRuntime().exec(
                    "cat /proc/version");
        } catch (IOException e) {
            e.printStackTrace();
        }
        inputStream = pro.getInputStream();
        InputStreamReader inputStreamReader = new InputStreamReader(
                inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader,
                8 * 1024);
        String lineString = "";
        try {
            while ((lineString = bufferedReader.readLine()) != null) {
                kernelVersion = kernelVersion + lineString;
            }
            bufferedReader.close();
            pro.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Takes the token after the first "version ". For example, Linux version 4.9.0
        // (build@host) puts start just past that space, and the cut at the next space leaves
        // 4.9.0.
        if (kernelVersion != "") {
            int start = kernelVersion.indexOf("version ") + 8;
            kernelVersion = kernelVersion.substring(start);
            int end = kernelVersion.indexOf(" ");
            kernelVersion = kernelVersion.substring(0, end);
        } else {
            // Empty output yields null rather than an empty string.
            kernelVersion = null;
        }

        return kernelVersion;
    }

    public static String getLocalMacAddress(Context context) {
        // Needs a Context that can supply WIFI_SERVICE. The returned value is whatever WifiInfo
        // reports for the current connection.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }
}
