/*
 * Shrinks images in two ways. One re-encodes a Bitmap as JPEG at a quality scaled to its size. The
 * other decodes an image from a content Uri with a sample size, so that it comes out at about
 * screen size or smaller. Both return a new Bitmap, and the Uri path returns null when the image
 * cannot be opened or decoded.
 */
package com.fenveren.game.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {


    //质量压缩
    public static Bitmap ImageMassCompress(Bitmap bitmap){
        //创建一个流-
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A first encode at quality 100 only measures the size. Despite its name, kb holds bytes,
        // not kilobytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        //判断大小
        int kb = baos.toByteArray().length;
        int ratio = 100;
        //如果图片大于半M
        if (kb > 500 * 1024) {
            // 看压缩的多少
            ratio = 500 * 1024 * 100 / kb;
        }
        //压缩
        baos.reset();
        bitmap.compress(Bitmap.CompressFormat.JPEG, ratio, baos);
        // 把baos转换成bitmap
        Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
        return bm;
    }

    //尺寸压缩
    public static Bitmap ImageSizeCompress(Uri uri, Context context){
        InputStream inputStream = null;
        InputStream input = null;
        try {
            // The bounds-only pass consumes this first stream, which is why a second stream is
            // opened for the real decode.
            inputStream = context.getContentResolver().openInputStream(uri);
            //只返回图片的大小,不进行解码
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream,null,options);
            //有效的像素
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int h =dm.heightPixels;
            int w =dm.widthPixels;
            int inSampleSize = 1;
            int originalHeight = options.outHeight;
            int originalWidth = options.outWidth;
            // Takes the ceiling of each dimension ratio and keeps the larger. For example, a
            // 4000x3000 image on a 1080x1920 screen gives dw 4 and dh 2, so the sample size is 4.
            int dh = (int) Math.ceil(originalHeight / (float) h);
            int dw = (int) Math.ceil(originalWidth / (float) w);
            inSampleSize =  Math.max(dh , dw);
            if (inSampleSize > 1){
                options.inSampleSize = inSampleSize;
            }
            options.inJustDecodeBounds = false;
            input = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(input,null,options);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
