/*
 * Downloads one image from a URL on an AsyncTask background thread and writes it to
 * DownloadImg/adimg.jpg under external storage, replacing any earlier file at that path. The URL
 * is the first execute() argument. The task's result is a status message that names either the
 * saved path or the failure.
 */
package com.fenveren.game.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description:保存图片
 */
public class ImageSaveTaskUtil extends AsyncTask<String, Void, String> {

    private Context context;

    public ImageSaveTaskUtil(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        InputStream in = null;
        try {
            // 创建路径
            String sdCardPath = Environment.getExternalStorageDirectory().toString();
            // mkdirs also creates any missing parent directories. Its result is not checked, so a
            // failure only shows up when the FileOutputStream is opened.
            File dir = new File(sdCardPath + "/" + "DownloadImg");
            if (!dir.exists()) {
                dir.mkdirs();
            }
           //创建图片
            File imgFile = new File(sdCardPath + "/" + "DownloadImg/adimg.jpg");
            // 获得网络图片的输入流
            URL url = new URL(params[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5 * 1000);
            int res = conn.getResponseCode();

            if (res == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
            }

            // Copies in 64 KB chunks until read returns -1. Only wsize bytes are written each
            // time, because the last chunk can be shorter than the buffer.
            byte buffer[] = new byte[1024 * 64];
            FileOutputStream fos = new FileOutputStream(imgFile);
            int wsize;
            while ((wsize = in.read(buffer)) != -1) {
                fos.write(buffer, 0, wsize);
            }
            fos.close();
            in.close();
            conn.disconnect();
            result = "图片已保存至：" + imgFile.getAbsolutePath();
        } catch (Exception e) {
            // Any error ends here, such as a malformed URL or unwritable storage, and yields the
            // failure prefix plus the exception's localized and plain messages.
            result = "保存失败！" + e.getLocalizedMessage() + e.getMessage();
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Only defers to AsyncTask, so this class does not display the returned message.
        super.onPostExecute(result);
    }
}
