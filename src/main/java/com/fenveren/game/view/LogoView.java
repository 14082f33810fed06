/*
 * Lays a splash overlay over an Activity's whole window for a fixed time and then removes it. Type
 * 0 shows the asset logo.jpg as a full-screen image on white for 1000 ms. Type 1 inflates gif_view
 * and loads the asset giflogo.gif into its WebView for 2000 ms. A delayed message to the handler
 * triggers removeView, which calls the static RemoveViewListener only for type 0.
 */
package com.fenveren.game.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.fenveren.game.R;
import com.fenveren.game.listener.RemoveViewListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.io.IOException;
import java.io.InputStream;

public class LogoView {
    private Context context;
    private ImageView mImageView;
    private FrameLayout.LayoutParams mLayoutParams;
    private ViewGroup mViewGroup;
    private View mView;
    /** 1====URL   0=====LOCALVIEW   */
    public int mnType;
    private static RemoveViewListener mRemoveViewListener;
    /**
     * Message 1 is posted with a delay by both create methods and ends the splash.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    removeView();
                    break;
            }
            return false;
        }
    });
    public LogoView(Context context) {
        this.context = context;
    }
    public void logoWindow(int nType) {
        // The context must be an Activity. The overlay goes on its decor view so it covers the
        // whole window.
        mViewGroup = (ViewGroup) ((Activity)context).getWindow().getDecorView();
        this.mnType = nType;
        // Any other type adds nothing, and a later removeView call also does nothing.
        if (nType==0) createView();
        else if (nType==1) createUrl();
    }
    private void createView() {
        mImageView = new ImageView(context);
        ////添加布局参数（充满全屏）
        mLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(mLayoutParams);
        AssetManager am = context.getAssets();
        InputStream in = null;
        // If the asset cannot be opened, in stays null and the close below is skipped.
        try {
            in = am.open("logo.jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap mBitmap = BitmapFactory.decodeStream(in);
        try {
            if (in != null) in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mImageView.setBackgroundColor(Color.WHITE);
        mImageView.setImageBitmap(mBitmap);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        mViewGroup.addView(mImageView);
        mHandler.sendEmptyMessageDelayed(1, 1000);
    }
    private void createUrl(){
        mView = View.inflate(context, R.layout.gif_view, null);
        WebView webView = mView.findViewById(R.id.webGif);
        WebSettings settings = webView.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // The GIF path doubles as the base URL passed to loadDataWithBaseURL. The generated HTML
        // just centres that one image.
        String url = "file:///android_asset/giflogo.gif";
        String data = "<HTML><Div align=\"center\" margin=\"0px\"><IMG src=\"" +url+"\" margin=\"0px\"/></Div>";
        webView.loadDataWithBaseURL(url, data, "text/html", "utf-8", null);
        mViewGroup.addView(mView);
        mHandler.sendEmptyMessageDelayed(1, 2000);
    }

    public void removeView() {
        // Only the image overlay reports completion; removing the GIF overlay notifies no one.
        if(mnType==0){
            mViewGroup.removeView(mImageView);
            if(mRemoveViewListener!=null)
                mRemoveViewListener.removeViewComplete();
        }else if(mnType==1){
            mViewGroup.removeView(mView);
        }

    }
    public static void setOnRemoveViewListener(RemoveViewListener listener){
        mRemoveViewListener = listener;
    }

}
