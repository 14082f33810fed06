/*
 * Static helpers that read manifest meta-data, the device IMEI, whether given packages are
 * installed, the session id in a cookie string and screen metrics, plus JSON and font-size
 * conversion. The lookups fall back to an empty string or false instead of throwing, so callers
 * test for those values rather than catching.
 */
package com.fenveren.game.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class Utils {

    /**
     * Throws NameNotFoundException and returns null when the manifest declares no meta-data; both
     * public callers turn either case into an empty string.
     */
    private static Bundle getMetaBundle(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
    }

    /**
     * 读取文本类型的 meta-data
     */
    public static String getMeta(Context context, String key) {
        try {
            // Bundle.getString yields null for a non-string value, so integer meta-data reads as
            // "" here; getMetaData handles that case.
            String value = getMetaBundle(context).getString(key);
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 读取 meta-data，数字类型的值也转为文本
     */
    public static String getMetaData(Context context, String key) {
        try {
            Object value = getMetaBundle(context).get(key);
            // String.valueOf turns, for example, an Integer 1001 into "1001".
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 设备 IMEI，没有权限或取不到时为空
     */
    public static String getImei(Context context, Activity activity) {
        // Checked first, so getDeviceId is never attempted without the permission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details; only success or NameNotFoundException matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isWeixinAvilible(Context context) {
        return isInstalled(context, "com.tencent.mm");
    }

    public static boolean checkAliPayInstalled(Context context) {
        return isInstalled(context, "com.eg.android.AlipayGphone");
    }

    /**
     * 从 cookie 串中取出 PHPSESSID 的值
     */
    public static String getSessid(String cookie) {
        // Example: "uid=7; PHPSESSID=abc123; theme=dark" splits into three parts and the second
        // yields "abc123"; no match gives "".
        for (String part : cookie.split(";")) {
            // Limit 2 keeps any '=' inside the value, so PHPSESSID=a=b gives a=b.
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && TextUtils.equals("PHPSESSID", pair[0].trim())) {
                return pair[1].trim();
            }
        }
        return "";
    }

    public static String madeForJSON(HashMap<String, Object> map) {
        return new JSONObject(map).toString();
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * 按 720 像素宽的设计稿把字号换算为当前屏幕的像素
     */
    public static int getFontSize(int size, Context context) {
        // The product is taken in int arithmetic before the float division; for 24 on a
        // 1080-pixel-wide screen, 24*1080/720 = 36.
        return Math.round(size * getScreenWidth(context) / 720f);
    }
}
