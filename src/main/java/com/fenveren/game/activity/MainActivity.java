/*
 * Hosts the app's web front end in a WebView and bridges the pages to native features: payment and
 * messaging app hand-off, photo picking for uploads, push accounts and tags, app downloads,
 * sharing, login, cache clearing and media volume. onCreate requests missing permissions, builds
 * the home URL, picks a start URL from the launching Intent's extras and calls init, which
 * configures the WebView, its clients and the extra request headers. The WebView clients keep
 * shared state current: monitorUrl holds the page being loaded, which drives back-key and
 * orientation handling, and a session id from page cookies is stored in preferences for later
 * requests. Pages call the public @JavascriptInterface methods through the "android" object, and
 * results go back to the page by loading javascript: URLs on the WebView's thread.
 */
package com.fenveren.game.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenveren.game.R;
import com.fenveren.game.bean.SaveAppBean;
import com.fenveren.game.listener.CleanCacheListener;
import com.fenveren.game.listener.LoginListener;
import com.fenveren.game.listener.ShareListener;
import com.fenveren.game.utils.CleanCache;
import com.fenveren.game.utils.ClipeBoardUtils;
import com.fenveren.game.utils.DownloadApp;
import com.fenveren.game.utils.LoginUtils;
import com.fenveren.game.utils.NetworkUtil;
import com.fenveren.game.utils.PhoneInfosUtils;
import com.fenveren.game.utils.PushUtils;
import com.fenveren.game.utils.ShareUtils;
import com.fenveren.game.utils.Utils;
import com.fenveren.game.utils.VoiceUtils;
import com.fenveren.game.view.DownloadAppList;
import com.fenveren.game.view.LogoView;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private WebView webView;
    /**
     * Runtime permissions checked on API 23 and above; permissionQ adds background location and
     * replaces this list from API 29 on.
     */
    private String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private String[] permissionQ = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    private String uid = "";
    /**
     * Static so that activedown can reach the downloader as MainActivity.mDownloadApp from inside
     * its worker thread; both are rebuilt on each onCreate.
     */
    private static CleanCache mCleanCache;
    private static DownloadApp mDownloadApp;
    /**
     * Set by onPageStarted, or directly from an "adUrl" extra; compared with mStrUrl to detect the
     * home page and checked for "gameplay" to detect game pages.
     */
    private String monitorUrl = "";
    private static final int FILECHOOSER_RESULTCODE = 2;
    /**
     * Upload callbacks stored while the picker runs; only one is set at a time, and each is
     * cleared after a single onReceiveValue.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * File URI prepared by take(); handed back to the page when the picker returns no data.
     */
    private Uri imageUri;
    /**
     * Home page URL built in onCreate by joining two manifest metadata values; init uses its host
     * to decide which URLs may be loaded.
     */
    public static String mStrUrl = "";
    private ProgressBar progressBar;
    /**
     * Time of the first back press on a game page, for the two-second double-press check in
     * onKeyDown.
     */
    private long firstTime = 0;
    /**
     * True when the activity was opened to show a specific page; then back with no history reloads
     * the home page rather than offering to exit.
     */
    private boolean isWebLaunchApp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, otherwise the window feature request is rejected by the
        // framework.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        new LogoView(this).logoWindow(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //多权限
            List<String> mPermissionList = new ArrayList<>();
            // Only permissions not yet granted are collected, and the request is skipped when all
            // are granted, so onRequestPermissionsResult then does not run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                for (int i = 0; i < permissionQ.length; i++) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), permissionQ[i]) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionList.add(permissionQ[i]);
                    }
                }
            } else {
                for (int i = 0; i < permission.length; i++) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), permission[i]) != PackageManager.PERMISSION_GRANTED) {
                        mPermissionList.add(permission[i]);
                    }
                }
            }
            if (!mPermissionList.isEmpty()) {
                // Request code 0 is the one onRequestPermissionsResult answers to.
                ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[mPermissionList.size()]), 0);
            }
        }
        //常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mStrUrl = Utils.getMeta(getApplicationContext(), "07073_URL") + Utils.getMetaData(getApplicationContext(), "07073_APPID");
        //更新下载
        mDownloadApp = new DownloadApp(this, this, getApplication());
        mDownloadApp.updateVerion();
        //清除缓存
        mCleanCache = new CleanCache(this);

        progressBar = findViewById(R.id.progress);
        // Start URL priority: push URL, then ad URL, then detail URL, then decoded game URL, else
        // the home page; init still replaces any URL whose host differs from the home page host.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("xingePushUrl"))) {
            init(getIntent().getStringExtra("xingePushUrl"));
        } else if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("adUrl"))) {
            init(getIntent().getStringExtra("adUrl"));
            monitorUrl = getIntent().getStringExtra("adUrl");
            isWebLaunchApp = true;
        } else if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("detailUrl"))) {
            init(getIntent().getStringExtra("detailUrl"));
            // The extra is removed because onResume, which runs right after onCreate, also loads
            // "detailUrl"; without this the page would be loaded twice.
            getIntent().removeExtra("detailUrl");
            isWebLaunchApp = true;
        } else if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("decodeGameUrl"))) {//解密游戏id
            init(getIntent().getStringExtra("decodeGameUrl"));
            // Overwrites the clipboard with a single space after the "decodeGameUrl" extra is
            // used.
            ClipeBoardUtils.setClipeBoardContent(getApplicationContext(), " ");
            isWebLaunchApp = true;
        } else {
            init(mStrUrl);
        }
        //友盟
        UMGameAgent.init(this);
        MobclickAgent.setScenarioType(getApplicationContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    /**
     * 更新当前Intent，供onResume读取
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored Intent so onResume reads extras from the newest launch instead of
        // the original one.
        setIntent(intent);
    }

    /**
     * Can run more than once on the same WebView (from onCreate, onResume and the back key); each
     * call resets the clients and loads the URL again.
     */
    private void init(String url) {
        //只打开本站页面
        if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mStrUrl).getHost())) {
            url = mStrUrl;
        }
        SharedPreferences shared = getSharedPreferences("cookies", Context.MODE_PRIVATE);
        String cookies = shared.getString("cookies", "");
        CookieSyncManager.createInstance(getApplicationContext());
        webView = findViewById(R.id.webView);

        float mVersion = 1.0f;
        try {
            // Falls back to 1.0 when the package info lookup fails; the parsed version is appended
            // to the user agent.
            mVersion = Float.parseFloat(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.getMessage();
        }
        String ua = webView.getSettings().getUserAgentString();
        // Tags the user agent so pages can recognise the app; with version 2.1, model M1, OS
        // release 10 and app id 5 the suffix reads " pushTag h5appv2.1v deviceopen:M1:deviceclose
        // osopen:10:osclose appidopen:5:appidclose".
        webView.getSettings().setUserAgentString(ua + " pushTag h5appv" + mVersion + "v deviceopen:" + PhoneInfosUtils.getPhoneModel() + ":deviceclose osopen:" + PhoneInfosUtils.getRelease() + ":osclose appidopen:" + Utils.getMetaData(getApplicationContext(), "07073_APPID") + ":appidclose");
        // Exposes this activity's @JavascriptInterface methods to page scripts as window.android.
        webView.addJavascriptInterface(this, "android");
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //不拦截网络图片
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("Referer", url);
        // The device id and, when saved earlier by onPageFinished, the session id are sent as
        // extra headers on this first load only.
        extraHeaders.put("imei", Utils.getImei(getApplicationContext(), this));

        if (!TextUtils.isEmpty(cookies)) {
            extraHeaders.put("apksessid", cookies);
        }

        CookieSyncManager.getInstance().sync();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only hides the bar; onPageStarted shows it again for each new page.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Lollipop-and-later path; the callback must be answered in onActivityResultAboveL
                // or the page cannot open the chooser again.
                mUploadCallbackAboveL = filePathCallback;
                take();
                return true;
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // Older WebView path with a single-URI callback, answered in onActivityResult.
                mUploadMessage = uploadMsg;
                take();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                //判断游戏界面横竖屏
                progressBar.setVisibility(View.VISIBLE);
                // Every page start updates monitorUrl, so the back key and gameDirection always
                // judge the page now loading.
                monitorUrl = s;
                // Non-game pages are held upright; one brand and model pair gets NOSENSOR instead
                // of PORTRAIT. Game pages keep whatever orientation gameDirection set.
                if (!s.contains("gameplay")) {
                    if (TextUtils.equals("16s", PhoneInfosUtils.getPhoneModel()) && TextUtils.equals("meizu", PhoneInfosUtils.getBrand())) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }

            // 微信js支付
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true keeps the WebView from loading the payment scheme itself; the
                // system opens it only when the payment app is found.
                if (url.startsWith("weixin://wap/pay?")) {
                    if (Utils.isWeixinAvilible(getApplicationContext())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "您还没有安装微信，请先安装微信客户端", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                if (url.contains("h5.gamecenter.example/wapv25/user_platcoin/wxh5jump")) {
                    // The jump URL must contain "order_sn", or substring(-1) throws; for
                    // "...wxh5jump?order_sn=88&t=1" the page loaded is the payorder URL followed
                    // by "?order_sn=88&t=1&pay_type=2", sent with the saved session value as a
                    // Cookie header.
                    String mStrPayUrl = "https://h5.gamecenter.example/wapv25/user_platcoin/payorder?" + url.substring(url.indexOf("order_sn")) + "&pay_type=2";
                    SharedPreferences shared = getSharedPreferences("cookies", Context.MODE_PRIVATE);
                    String cookies = shared.getString("cookies", "");
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", url);
                    extraHeaders.put("Cookie", cookies);
                    MainActivity.this.webView.loadUrl(mStrPayUrl, extraHeaders);
                }
                // Same rewrite as above for a second jump path; all three jump branches build the
                // same payorder URL.
                if (url.contains("h5.gamecenter.example/wap/member_plus/wxh5jump")) {
                    String mStrPayUrl = "https://h5.gamecenter.example/wapv25/user_platcoin/payorder?" + url.substring(url.indexOf("order_sn")) + "&pay_type=2";
                    SharedPreferences shared = getSharedPreferences("cookies", Context.MODE_PRIVATE);
                    String cookies = shared.getString("cookies", "");
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", url);
                    extraHeaders.put("Cookie", cookies);
                    MainActivity.this.webView.loadUrl(mStrPayUrl, extraHeaders);
                }
                if (url.contains("h5.gamecenter.example/wapv25/pay/wxh5jump")) {
                    String mStrPayUrl = "https://h5.gamecenter.example/wapv25/user_platcoin/payorder?" + url.substring(url.indexOf("order_sn")) + "&pay_type=2";
                    SharedPreferences shared = getSharedPreferences("cookies", Context.MODE_PRIVATE);
                    String cookies = shared.getString("cookies", "");
                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", url);
                    extraHeaders.put("Cookie", cookies);
                    MainActivity.this.webView.loadUrl(mStrPayUrl, extraHeaders);
                }
                //支付宝交易
                if (url.contains("alipays://platformapi")) {
                    // Like the WeChat scheme, the link is consumed even when the app is missing,
                    // and a toast is shown instead.
                    boolean isAliPayInstalled = Utils.checkAliPayInstalled(getApplicationContext());
                    if (isAliPayInstalled) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "您还没有安装支付宝，请先安装支付宝客户端", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                //QQ相关协议交由外部应用处理
                if (url.contains("mqqwpa://") || url.contains("mqqopensdkapi://") || url.contains("wtloginmqq://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                // Any other URL, including the three jump URLs above, is left to the WebView's own
                // handling.
                return false;
            }

            @Override
            public void onPageFinished(WebView webView, String s) {
                //保存cookie
                CookieManager cookieManager = CookieManager.getInstance();
                String cookieStr = cookieManager.getCookie(s);
                if (!TextUtils.isEmpty(cookieStr)) {
                    // Only cookies holding a PHPSESSID entry are kept; Utils.getSessid extracts
                    // the value that init later sends as the "apksessid" header.
                    if (cookieStr.contains("PHPSESSID")) {
                        SharedPreferences.Editor edit = getSharedPreferences("cookies", Context.MODE_PRIVATE).edit();
                        edit.putString("cookies", Utils.getSessid(cookieStr));
                        edit.apply();
                    }
                }
                super.onPageFinished(webView, s);
            }
        });
        webView.loadUrl(url, extraHeaders);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // Nothing to answer if no upload is pending, such as a result arriving after the
            // callback was already used.
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            // A cancelled pick or missing data gives null, which on the old path falls back to
            // imageUri.
            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();

            // The array callback takes priority, so only one of the two callbacks is answered per
            // result.
            if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (mUploadMessage != null) {

                if (result == null) {
                    mUploadMessage.onReceiveValue(imageUri);
                    mUploadMessage = null;
                } else {
                    mUploadMessage.onReceiveValue(result);
                    mUploadMessage = null;
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILECHOOSER_RESULTCODE || mUploadCallbackAboveL == null) {
            return;
        }

        // Stays null on cancel, which sends null to the page and ends the pending upload.
        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {

            if (intent == null) {
                results = new Uri[]{imageUri};
            } else {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();

                // Multi-select results arrive as ClipData; a single data URI, when present, then
                // replaces this list.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }

                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }

        // The callback is cleared on both branches, because a used WebView callback must not be
        // called twice.
        if (results != null) {
            mUploadCallbackAboveL.onReceiveValue(results);
            mUploadCallbackAboveL = null;
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        }
    }

    private void take() {
        // Images go to a "MyApp" folder under the public Pictures directory, created when missing.
        File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyApp");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        // The file name uses the current time in milliseconds, so each call gets a new name, and
        // imageUri is overwritten every time.
        imageUri = Uri.fromFile(file);

        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent i = new Intent(captureIntent);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            i.setPackage(packageName);
            i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(i);
        }

        final Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);

        // Only the gallery picker is started; its result comes back to onActivityResult with
        // FILECHOOSER_RESULTCODE.
        startActivityForResult(i, FILECHOOSER_RESULTCODE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // On the home page back always opens the exit dialog, even when the WebView has
                // history.
                if (TextUtils.equals(mStrUrl, monitorUrl)) {//主页
                    exitApp();
                } else if (webView.canGoBack()) {//逐级返回（微信全屏游戏时进行双按钮返回）
                    // On game pages other than coin payment pages, back must be pressed twice
                    // within 2000 ms: a press at 0 ms shows the toast, one at 1500 ms goes back,
                    // while one at 2500 ms only shows the toast again.
                    if (monitorUrl.contains("gameplay") && !monitorUrl.contains("platcoin")) {
                        if (System.currentTimeMillis() - firstTime > 2000) {
                            Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
                            firstTime = System.currentTimeMillis();
                        } else {
                            webView.goBack();
                        }
                    } else {
                        webView.goBack();
                    }
                } else if (isWebLaunchApp) {//web拉起应用的不做多级返回处理
                    init(mStrUrl);
                } else {
                    exitApp();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP://上调声量
                JSONObject unmuteJson = new JSONObject();
                try {
                    unmuteJson.put("mute", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                VoiceUtils upAudio = new VoiceUtils(getApplicationContext());
                upAudio.setAudioType(AudioManager.STREAM_MUSIC);
                // If the volume reads 0 when the up key is pressed, the page's muteCallback is
                // told the sound is no longer muted.
                int upVolume = upAudio.get100CurrentVolume();
                if (upVolume == 0) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:muteCallback('" + unmuteJson + "')");
                        }
                    });
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN://下调音量
                JSONObject muteJson = new JSONObject();
                try {
                    muteJson.put("mute", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                VoiceUtils downAudio = new VoiceUtils(getApplicationContext());
                downAudio.setAudioType(AudioManager.STREAM_MUSIC);
                int downVolume = downAudio.get100CurrentVolume();
                // A volume reading under 10 at a down press tells the page's muteCallback that the
                // sound is muted.
                if (downVolume < 10) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:muteCallback('" + muteJson + "')");
                        }
                    });
                }
                break;
        }
        // Returns false for every key, including back, after the handling above.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        UMGameAgent.onResume(getApplicationContext());
        // Resumes the cookie sync stopped in onPause.
        CookieSyncManager.getInstance().sync();
        // Handles a detail URL delivered through onNewIntent; removing the extra stops the next
        // resume from loading it again.
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("detailUrl"))) {
            init(getIntent().getStringExtra("detailUrl"));
            getIntent().removeExtra("detailUrl");
            isWebLaunchApp = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMGameAgent.onPause(getApplicationContext());
        // Stops cookie syncing while in the background; onResume syncs again.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @JavascriptInterface
    public void webClearCache(String parameter) {
        // JavaScript bridge calls arrive off the UI thread, so the dialog is shown through
        // runOnUiThread and the reload is posted to the WebView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCleanCache.showCleanDialog(new CleanCacheListener() {
                    @Override
                    public void cleanComplete() {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.reload();
                            }
                        });
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void webClearCacheNow(String parameter) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears the cache without the confirmation dialog, then reloads the page the same
                // way as webClearCache.
                CleanCache.clearAllCache(getApplicationContext(), false, new CleanCacheListener() {
                    @Override
                    public void cleanComplete() {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.reload();
                            }
                        });
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void webLogin(String parameter) {
        // The login result string is loaded as a URL in the WebView, so LoginUtils decides the
        // page or script that runs next.
        LoginUtils.login(parameter, new LoginListener() {
            @Override
            public void loginComplete(String str) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(str);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void gameDirection(String parameter) {
        try {
            JSONObject object = new JSONObject(parameter);
            // On game pages direction 1 gives landscape and 0 gives portrait; other values leave
            // the orientation unchanged. Off game pages it is always portrait.
            int value = object.getInt("direction");
            if (monitorUrl.contains("gameplay") && value == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (monitorUrl.contains("gameplay") && value == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (!monitorUrl.contains("gameplay")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void userLogout() {
        // Acts only when bindPushTag has set uid in this activity instance; the value saved in
        // preferences is not read here.
        if (!TextUtils.isEmpty(uid)) {
            XGPushManager.delAccount(getApplicationContext(), uid);
            SharedPreferences.Editor edit = getSharedPreferences("uid", Context.MODE_PRIVATE).edit();
            edit.putString("uid", "");
            edit.apply();
        }
    }

    @JavascriptInterface
    public void bindPushTag(String parameter) {
        try {
            JSONObject object = new JSONObject(parameter);
            String tags = object.getString("tags");
            // Saved to the "uid" preference and kept in the field so userLogout can unregister the
            // same account.
            uid = object.getString("uid");
            SharedPreferences.Editor edit = getSharedPreferences("uid", Context.MODE_PRIVATE).edit();
            edit.putString("uid", uid);
            edit.apply();
            //注册账号和标签
            XGPushManager.registerPush(getApplicationContext(), uid);
            // Comma-separated tags go into a set, so "vip,new,vip" binds two tags; a single tag
            // such as "vip" goes through setTag.
            if (tags.contains(",")) {
                String[] separate = tags.split(",");
                Set<String> tagSet = new HashSet<>();
                for (int i = 0; i < separate.length; i++) {
                    tagSet.add(separate[i]);
                }
                XGPushManager.setTags(getApplicationContext(), uid, tagSet);
            } else {
                XGPushManager.setTag(getApplicationContext(), tags);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    //安装下载
    @JavascriptInterface
    public void activedown(String parameter) {
        try {
            JSONObject object = new JSONObject(parameter);
            String downrelid = object.getString("downrelid");
            // This local uid, not the field set by bindPushTag, is sent with the report and the
            // lookup.
            String uid = object.getString("uid");
            int netType = NetworkUtil.getNetWorkStates(getApplicationContext());
            if (netType == -1) {
                Toast.makeText(getApplicationContext(), "当前无网络连接", Toast.LENGTH_SHORT).show();
            } else {
                final SaveAppBean bean = new SaveAppBean();
                // The download report is sent on the bridge thread; the server lookup for the app
                // runs on a new thread.
                MainActivity.mDownloadApp.reportDownload(true, downrelid, uid);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty uid is stored as "0" in the bean.
                        if (TextUtils.isEmpty(uid)) {
                            bean.uid = "0";
                        } else {
                            bean.uid = uid;
                        }
                        MainActivity.mDownloadApp.getAppJsonFromServer(downrelid, bean);
                    }
                }).start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @JavascriptInterface
    public void activecomplete() {
        // Opens the download list screen.
        startActivity(new Intent(getApplicationContext(), DownloadAppList.class));
    }

    @JavascriptInterface
    public void webShare(String parameter) {
        // As with login, the string returned on completion is loaded as a URL in the WebView.
        ShareUtils.share(this, getApplicationContext(), parameter, new ShareListener() {
            @Override
            public void shareComplete(String str) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(str);
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void checkUpgrade() {
        // Runs the same update check that onCreate starts.
        mDownloadApp.updateVerion();
    }

    @JavascriptInterface
    public void execMute(String parameter) {
        try {
            JSONObject object = new JSONObject(parameter);
            String callBackName = object.getString("callback");
            boolean flag = object.getBoolean("mute");
            final JSONObject strJson = new JSONObject();
            VoiceUtils audio = new VoiceUtils(getApplicationContext());
            audio.setAudioType(AudioManager.STREAM_MUSIC);
            // Muting sets the media volume to 0 and unmuting sets it to 30, then the named
            // callback gets the new state; for {"callback":"cb","mute":true} the page runs
            // cb('{"mute":true}').
            if (flag) {
                audio.setVoice100(0);
                strJson.put("mute", true);
            } else {
                audio.setVoice100(30);
                strJson.put("mute", false);
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + callBackName + "('" + strJson + "')");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void checkMuteStatus(String parameter) {
        try {
            JSONObject object = new JSONObject(parameter);
            String callBackName = object.getString("callback");
            final JSONObject strJson = new JSONObject();
            VoiceUtils audio = new VoiceUtils(getApplicationContext());
            audio.setAudioType(AudioManager.STREAM_MUSIC);
            // Only a reading of exactly 0 counts as muted here, while the volume-down key reports
            // muted below 10.
            int voiceValue = audio.get100CurrentVolume();
            if (voiceValue == 0) {
                strJson.put("mute", true);
            } else {
                strJson.put("mute", false);
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:" + callBackName + "('" + strJson + "')");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void jumpToJS(Bundle bundle) {
        // Loads the "strJSUrl" value from the bundle as given, with no host check.
        String strUrl = bundle.getString("strJSUrl");
        webView.loadUrl(strUrl);
    }

    private void exitApp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("确认退出吗？")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the whole process rather than only finishing the activity.
                        System.exit(0);
                    }
                })
                .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (0 == requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (grantResults.length > 0) {
                    // PushUtils.initPush runs once for each granted entry, so granting three
                    // permissions calls it three times; when nothing is granted, push is not
                    // started from here.
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            PushUtils.initPush(getApplicationContext(), this);
                        }
                    }
                }
            }
        }
    }
}
