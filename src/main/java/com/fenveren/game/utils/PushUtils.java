/*
 * Makes two startup network calls against the portal URL read from app metadata. initPush sends a
 * one-time GET on first launch, with the device IMEI as a header. getADImg asks the portal for
 * splash-ad info. On errno 100 it downloads the ad image into DownloadImg/adimg.jpg under external
 * storage and passes the ad's link URL to the static UrlLoadListener. On errno 601 it deletes that
 * file, which ImageSaveTaskUtil also writes.
 */
package com.fenveren.game.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.fenveren.game.listener.UrlLoadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class PushUtils {


    public static void initPush(final Context context, final Activity activity) {
        // The flag is cleared with commit, which writes synchronously, before the request is sent.
        // The request is therefore attempted at most once until app data is cleared, even when it
        // fails.
        SharedPreferences preferences = context.getSharedPreferences("FirstRun", Context.MODE_PRIVATE);
        boolean first = preferences.getBoolean("First", true);
        if (first) {
            preferences.edit().putBoolean("First", false).commit();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection conn;
                        URL url = new URL(Utils.getMeta(context, "07073_PORTAL_URL") + "baiduactive");
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        String imei = Utils.getImei(context,activity);
                        conn.setRequestProperty("imei", imei);

                        // Reading the response code is what sends the request. The code and body
                        // are ignored, and any error is dropped silently.
                        conn.getResponseCode();
                    } catch (Exception e) {

                    }
                }
            }).start();
        }
    }


    //开屏广告
    public static void getADImg(final Context context) {
        String appId = Utils.getMetaData(context, "07073_APPID");
        String Url = Utils.getMeta(context, "07073_PORTAL_URL") + "kaipingad?appid=" + appId;
        // enqueue runs the call asynchronously, and both callbacks run on an OkHttp worker thread,
        // not the caller's.
        Request request = new Request.Builder().url(Url).build();
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as text. A non-JSON body or a missing errno throws and is
                // only logged.
                String str = response.body().string();
                try {
                    JSONObject json = new JSONObject(str);
                    int errNo = json.getInt("errno");
                    if (errNo == 100) {
                        JSONObject info = json.getJSONObject("info");

                        // getString throws if title, url or imgurl is missing, which aborts this
                        // branch before any download or listener call.
                        final String title = info.getString("title");

                        final String url = info.getString("url");

                        final String imgurl = info.getString("imgurl");

                        // A new pool per response runs the download off the OkHttp thread. Calling
                        // shutdown right after execute lets the queued task finish while refusing
                        // new ones.
                        final ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(100));
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // submit().get() blocks this pool thread until Glide has
                                    // loaded the image. The bitmap is then re-encoded as JPEG at
                                    // quality 100, overwriting the previous file.
                                    Bitmap bitmap = Glide.with(context).asBitmap().load(imgurl).submit().get();
                                    if (bitmap != null) {
                                        String sdCardPath = Environment.getExternalStorageDirectory().toString();
                                        File dir = new File(sdCardPath + "/" + "DownloadImg");
                                        if (!dir.exists()) {
                                            dir.mkdirs();
                                        }
                                        File imgFile = new File(sdCardPath + "/" + "DownloadImg/adimg.jpg");
                                        if (!imgFile.exists()) {
                                            imgFile.createNewFile();
                                        }
                                        FileOutputStream fos = new FileOutputStream(imgFile);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                                        fos.flush();
                                        fos.close();
                                    }
                                } catch (Exception e) {
                                }
                            }

                        });
                        executor.shutdown();


                        // Called right after the download is queued, so the listener may get the
                        // url before the image file is written. With no listener set, the url is
                        // dropped.
                        if (mUrlLoadListener != null) {
                            mUrlLoadListener.urlLoadComplete(url);
                        }
                    } else if (errNo == 601) {
                        // Removes any image saved by an earlier errno 100 response.
                        String sdCardPath = Environment.getExternalStorageDirectory().toString();
                        File imgFile = new File(sdCardPath + "/" + "DownloadImg/adimg.jpg");
                        if (imgFile.exists()) {
                            imgFile.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A single static listener shared by every getADImg response. Setting a new one replaces the
     * previous one.
     */
    private static UrlLoadListener mUrlLoadListener;

    public static void setUrlLoadListener(UrlLoadListener listener) {
        mUrlLoadListener = listener;
    }


}
