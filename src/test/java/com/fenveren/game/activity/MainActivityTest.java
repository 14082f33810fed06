/*
 * Robolectric tests that drive MainActivity against a GameCenterServer started afresh for each
 * test. Each test builds the activity, then calls its WebViewClient and WebChromeClient callbacks,
 * key handler or page-bridge methods directly, and checks the outcome through the shadowed
 * WebView's last URL and headers, started intents, toasts, dialogs, shared preferences and the
 * state recorded by the share, login and push SDK classes. Work the activity posts to the main
 * looper only runs when a helper idles it, so checks go through lastUrl, await or an explicit
 * idle.
 */
package com.fenveren.game.activity;

import static com.fenveren.game.TestSupport.await;
import static com.fenveren.game.TestSupport.settle;
import static com.fenveren.game.TestSupport.startServer;
import static com.fenveren.game.TestSupport.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.fenveren.game.R;
import com.fenveren.game.view.DownloadAppList;
import com.tencent.android.tpush.XGPushManager;

import gamecenter.GameCenterServer;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Page the activity loads when launched without a usable URL extra, and the Referer it sends
     * with it.
     */
    private static final String HOME = "https://h5.gamecenter.example/wapv25/index?appid=1001";
    /**
     * Created by startServer, which also points the app's API meta-data at it and resets static
     * state; stopped after every test.
     */
    private GameCenterServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MainActivity start(Intent intent) {
        // setup() runs create, start, post-create and resume and makes the activity visible; a
        // null intent means a plain launch without extras.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String lastUrl(MainActivity activity) {
        // Runs posted main-looper work first; otherwise a loadUrl the activity posted would not
        // yet show as the last URL.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity activity) {
        return shadowOf(web(activity)).getWebViewClient();
    }

    /** The page opening a URL, as the X5 view does: the page starts and its client is asked first. */
    private static void open(MainActivity activity, String url) {
        // Tests use this to set the page the activity treats as current before pressing keys or
        // calling gameDirection.
        client(activity).onPageStarted(web(activity), url, null);
    }

    private static boolean press(MainActivity activity, int keyCode) {
        // Sends only the key-down event and returns the activity's onKeyDown result; no key-up
        // follows.
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private static Intent nextStarted(MainActivity activity, String action) {
        Intent intent;
        // Each call pops started intents until one matches, so non-matching ones, including any
        // from launch, are consumed and lost; null when none match.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static void install(String packageName) {
        // A bare PackageInfo is enough for getPackageInfo(name, 0) to succeed for that package.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void startOpensHomePageWithUserAgentAndHeaders() throws Exception {
        MainActivity activity = start(null);
        WebView web = web(activity);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(HOME, headers.get("Referer"));
        // Only the key's presence is checked, not its value.
        assertTrue(headers.containsKey("imei"));
        // No session id has been stored yet on a fresh start, so this header is left out.
        assertFalse(headers.containsKey("apksessid"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" pushTag h5appv1.0v deviceopen:" + android.os.Build.MODEL
                + ":deviceclose osopen:" + android.os.Build.VERSION.RELEASE + ":osclose appidopen:1001:appidclose"));
        assertTrue((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // Right after start an ImageView sits on top of the decor view; after 1100 ms of looper
        // time it has been removed.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof ImageView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(decor.getChildAt(decor.getChildCount() - 1) instanceof ImageView);
    }

    @Test
    public void startExtrasOpenTheirUrlInsteadOfHome() throws Exception {
        // Each launch extra is honoured only for URLs on h5.gamecenter.example; the same extra
        // with another host falls back to HOME.
        for (String extra : new String[]{"xingePushUrl", "adUrl", "detailUrl", "decodeGameUrl"}) {
            String url = "https://h5.gamecenter.example/" + extra;
            MainActivity activity = start(new Intent().putExtra(extra, url));
            assertEquals(url, lastUrl(activity));
            assertEquals(HOME, lastUrl(start(new Intent().putExtra(extra, "https://other.example/" + extra))));
        }
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // After these launches the clipboard holds a single space.
        assertEquals(" ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A new intent delivered while paused is loaded on resume.
        controller.pause().newIntent(new Intent().putExtra("detailUrl", "https://h5.gamecenter.example/detail/9")).resume();
        assertEquals("https://h5.gamecenter.example/detail/9", lastUrl(controller.get()));
        web(controller.get()).loadUrl("https://h5.gamecenter.example/detail/9/comments");
        // A plain pause and resume keeps the page the user moved to instead of reloading the
        // extra's URL.
        controller.pause().resume();
        assertEquals("https://h5.gamecenter.example/detail/9/comments", lastUrl(controller.get()));

        // Even a page loaded before the first start is not replaced by the extra's URL once the
        // activity resumes.
        ActivityController<MainActivity> detail = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("detailUrl", "https://h5.gamecenter.example/detail/8")).create();
        web(detail.get()).loadUrl("https://h5.gamecenter.example/detail/8/comments");
        detail.start().resume();
        assertEquals("https://h5.gamecenter.example/detail/8/comments", lastUrl(detail.get()));
    }

    @Test
    public void paymentAndQqLinksLeaveThePage() throws Exception {
        MainActivity activity = start(null);
        WebViewClient client = client(activity);
        WebView web = web(activity);

        // Payment links are always consumed (true); without the app installed a toast appears
        // instead and no ACTION_VIEW intent is started.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        assertEquals("您还没有安装微信，请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?x=1"));
        assertEquals("您还没有安装支付宝，请先安装支付宝客户端", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity, Intent.ACTION_VIEW));

        // Once both packages are installed, each payment link is handed to the system as an
        // ACTION_VIEW carrying the same URI.
        install("com.tencent.mm");
        install("com.eg.android.AlipayGphone");
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", nextStarted(activity, Intent.ACTION_VIEW).getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "alipays://platformapi/startapp?x=1"));
        assertEquals("alipays://platformapi/startapp?x=1", nextStarted(activity, Intent.ACTION_VIEW).getDataString());
        // Although no package for it was installed, the mqqwpa link still opens through
        // ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, "mqqwpa://im/chat?uin=1"));
        assertEquals("mqqwpa://im/chat?uin=1", nextStarted(activity, Intent.ACTION_VIEW).getDataString());

        // Ordinary pages return false so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://h5.gamecenter.example/wapv25/game/1"));
    }

    @Test
    public void wxh5jumpLinksLoadPayOrderWithRefererAndCookie() {
        MainActivity activity = start(null);
        // commit() writes synchronously, so the stored cookie is visible before the first jump.
        activity.getSharedPreferences("cookies", Context.MODE_PRIVATE).edit().putString("cookies", "s1").commit();
        for (String path : new String[]{"wapv25/user_platcoin", "wap/member_plus", "wapv25/pay"}) {
            String jump = "https://h5.gamecenter.example/" + path + "/wxh5jump?a=1&order_sn=77";
            client(activity).shouldOverrideUrlLoading(web(activity), jump);
            // All three paths rewrite to the same payorder URL, keeping order_sn=77, dropping a=1
            // and adding pay_type=2.
            assertEquals("https://h5.gamecenter.example/wapv25/user_platcoin/payorder?order_sn=77&pay_type=2", lastUrl(activity));
            Map<String, String> headers = shadowOf(web(activity)).getLastAdditionalHttpHeaders();
            // The original jump URL becomes the Referer and the stored cookie value the Cookie
            // header.
            assertEquals(jump, headers.get("Referer"));
            assertEquals("s1", headers.get("Cookie"));
        }
    }

    @Test
    public void sessionCookieIsStoredAndSentOnNextStart() {
        MainActivity activity = start(null);
        // Three cookies are set, but only the PHPSESSID value is expected in preferences once the
        // page finishes.
        android.webkit.CookieManager.getInstance().setCookie(HOME, "uid=7");
        android.webkit.CookieManager.getInstance().setCookie(HOME, "PHPSESSID=abc123");
        android.webkit.CookieManager.getInstance().setCookie(HOME, "theme=dark");
        client(activity).onPageFinished(web(activity), HOME);
        SharedPreferences prefs = activity.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        assertEquals("abc123", prefs.getString("cookies", ""));

        MainActivity next = start(null);
        // The next launch sends the stored value as the apksessid header.
        assertEquals("abc123", shadowOf(web(next)).getLastAdditionalHttpHeaders().get("apksessid"));
    }

    @Test
    public void orientationFollowsGameplayAndGameDirection() {
        MainActivity activity = start(null);
        open(activity, "https://h5.gamecenter.example/wapv25/gameplay/5");
        // On a gameplay page direction 1 means landscape and 0 portrait.
        activity.gameDirection("{\"direction\":1}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.gameDirection("{\"direction\":0}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        activity.gameDirection("{\"direction\":1}");
        // Opening a non-gameplay page restores portrait, and gameDirection is then ignored.
        open(activity, HOME);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.gameDirection("{\"direction\":1}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void fileChooserResultReachesThePage() throws Exception {
        MainActivity activity = start(null);
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        Uri[][] received = new Uri[1][];
        // Keeps the last delivered value so each result, including null, can be checked.
        ValueCallback<Uri[]> callback = value -> received[0] = value;

        chrome.onShowFileChooser(web(activity), callback, null);
        Intent pick = nextStarted(activity, Intent.ACTION_PICK);
        assertEquals("image/*", pick.getType());
        // A single data URI arrives as a one-element array.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(Arrays.asList(Uri.parse("content://media/1")), Arrays.asList(received[0]));

        chrome.onShowFileChooser(web(activity), callback, null);
        // Multiple picks come through ClipData; both URIs arrive, in order.
        Intent several = new Intent();
        ClipData clip = ClipData.newRawUri(null, Uri.parse("content://media/2"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/3")));
        several.setClipData(clip);
        shadowOf(activity).receiveResult(nextStarted(activity, Intent.ACTION_PICK), Activity.RESULT_OK, several);
        assertEquals(Arrays.asList(Uri.parse("content://media/2"), Uri.parse("content://media/3")), Arrays.asList(received[0]));

        chrome.onShowFileChooser(web(activity), callback, null);
        // received[0] still holds the previous array, so assertNull proves the callback was called
        // with null on cancel rather than skipped.
        shadowOf(activity).receiveResult(nextStarted(activity, Intent.ACTION_PICK), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);

        Uri[] single = new Uri[1];
        // The legacy single-Uri openFileChooser is reached by reflection; setAccessible lets the
        // call succeed even if the client's own class is not public.
        Method openFileChooser = chrome.getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        openFileChooser.setAccessible(true);
        openFileChooser.invoke(chrome, (ValueCallback<Uri>) value -> single[0] = value, "image/*", "");
        shadowOf(activity).receiveResult(nextStarted(activity, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/4")));
        assertEquals(Uri.parse("content://media/4"), single[0]);
    }

    @Test
    public void backKeyExitsOnHomeGoesBackInHistoryAndAsksTwiceOnGameplay() throws Exception {
        MainActivity activity = start(null);
        open(activity, HOME);
        // On the home page, back asks for exit confirmation with a dialog.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("确认退出吗？", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());

        // With history available, a non-gameplay page goes back exactly once.
        shadowOf(web(activity)).setCanGoBack(true);
        open(activity, "https://h5.gamecenter.example/wapv25/game/1");
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());

        open(activity, "https://h5.gamecenter.example/wapv25/gameplay/1");
        // On a gameplay page the first press only shows a toast and the second press goes back.
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        press(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(2, shadowOf(web(activity)).getGoBackInvocations());

        MainActivity launched = start(new Intent().putExtra("adUrl", "https://h5.gamecenter.example/ad/1"));
        // A launch from a URL extra returns to HOME on back instead of exiting.
        press(launched, KeyEvent.KEYCODE_BACK);
        assertEquals(HOME, lastUrl(launched));
    }

    @Test
    public void volumeKeysTellThePageAboutMute() {
        MainActivity activity = start(null);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // At half volume neither key produces a mute callback, so the last URL stays HOME.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(HOME, lastUrl(activity));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Raising from 0 reports unmuted and lowering from 1 reports muted, so only a press that
        // crosses zero calls the page.
        press(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals("javascript:muteCallback('{\"mute\":false}')", lastUrl(activity));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        press(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals("javascript:muteCallback('{\"mute\":true}')", lastUrl(activity));
    }

    @Test
    public void clearCacheBridgesClearAndReload() throws Exception {
        MainActivity activity = start(null);
        File cached = new File(activity.getCacheDir(), "page.html");
        assertTrue(cached.createNewFile());
        // The dialog variant deletes nothing until the confirm button is clicked; then the cache
        // file is gone and the page reloads once.
        activity.webClearCache("{}");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定清除缓存吗？", shadowOf(dialog).getTitle().toString());
        assertTrue(cached.exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any reload posted to the main looper run before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        assertEquals(1, shadowOf(web(activity)).getReloadInvocations());

        assertTrue(cached.createNewFile());
        // The immediate variant skips the dialog and clears and reloads at once, bringing reloads
        // to two.
        activity.webClearCacheNow("{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        assertEquals(2, shadowOf(web(activity)).getReloadInvocations());
    }

    @Test
    public void webLoginCallsBackWithTheUsersFieldsOrFailure() throws Exception {
        MainActivity activity = start(null);
        HashMap<String, Object> qq = new HashMap<>();
        qq.put("userID", "openQ");
        qq.put("unionid", "uQ");
        qq.put("nickname", "It's \\ me");
        qq.put("figureurl_qq_2", "https://q/pic");
        ShareSDK.getPlatform("QQ").setSignedInUser(qq);
        activity.webLogin("{\"callback\":\"onLogin\",\"type\":\"QQ\"}");
        String call = lastUrl(activity);
        // The callback name comes from the request JSON and the result is passed as one
        // single-quoted string.
        assertTrue(call, call.startsWith("javascript:onLogin('{") && call.endsWith("}')"));
        // Tracing the nickname It's \ me: JSON doubles the backslash, then the single-quoted
        // JavaScript wrapper escapes the apostrophe and doubles each backslash again, giving It\'s
        // \\\\ me inside the call.
        assertTrue(call, call.contains("\"nickname\":\"It\\'s \\\\\\\\ me\""));
        assertTrue(call, call.contains("\"login_type\":\"QQ\"") && call.contains("\"openid\":\"openQ\"") && call.contains("\"unionid\":\"uQ\""));
        // A QQ user without unionid still produces a callback carrying its openid.
        qq.remove("unionid");
        activity.webLogin("{\"callback\":\"onQq\",\"type\":\"QQ\"}");
        assertTrue(lastUrl(activity).startsWith("javascript:onQq('{") && lastUrl(activity).contains("\"openid\":\"openQ\""));

        // Each login type reads its own id field: openid for WEIXIN, idstr for WEIBO.
        HashMap<String, Object> weixin = new HashMap<>();
        weixin.put("userID", "w");
        weixin.put("openid", "openW");
        weixin.put("headimgurl", "https://w/pic");
        ShareSDK.getPlatform("Wechat").setSignedInUser(weixin);
        activity.webLogin("{\"callback\":\"onLogin\",\"type\":\"WEIXIN\"}");
        assertTrue(lastUrl(activity).contains("\"login_type\":\"WEIXIN\""));
        assertTrue(lastUrl(activity).contains("\"openid\":\"openW\""));

        HashMap<String, Object> weibo = new HashMap<>();
        weibo.put("userID", "b");
        weibo.put("idstr", "42");
        weibo.put("screen_name", "bo");
        ShareSDK.getPlatform("SinaWeibo").setSignedInUser(weibo);
        activity.webLogin("{\"callback\":\"onLogin\",\"type\":\"WEIBO\"}");
        assertTrue(lastUrl(activity).contains("\"login_type\":\"WEIBO\""));
        assertTrue(lastUrl(activity).contains("\"idstr\":\"42\""));

        // With no signed-in user the result is login_res 0 and the QQ authorisation is left
        // invalid.
        ShareSDK.getPlatform("QQ").setSignedInUser(null);
        activity.webLogin("{\"callback\":\"onLogin\",\"type\":\"QQ\"}");
        assertEquals("javascript:onLogin('{\"login_res\":\"0\"}')", lastUrl(activity));
        assertFalse(ShareSDK.getPlatform("QQ").isAuthValid());
    }

    @Test
    public void webShareSendsEachPlatformsContentAndCallsBack() throws Exception {
        MainActivity activity = start(null);
        String json = "{\"callback\":\"onShare\",\"title\":\"T\",\"url\":\"https://u\",\"desc\":\"D\",\"img\":\"https://i1\","
                + "\"img2\":\"https://i2\",\"qrimg2\":\"https://qr\"}";
        // choosePlatform picks where the share goes and lastShared records what was sent; each
        // platform gets a different image field.
        OnekeyShare.choosePlatform("WechatMoments");
        activity.webShare(json);
        // WechatMoments shares the qrimg2 image with shareType 2.
        assertEquals("javascript:onShare('{\"share_res\":\"1\"}')", lastUrl(activity));
        assertEquals("https://qr", OnekeyShare.lastShared.get("imageUrl"));
        assertEquals(2, OnekeyShare.lastShared.get("shareType"));

        OnekeyShare.choosePlatform("SinaWeibo");
        activity.webShare(json);
        // SinaWeibo takes img2, while QQ takes img and the title.
        assertEquals("https://i2", OnekeyShare.lastShared.get("imageUrl"));
        OnekeyShare.choosePlatform("QQ");
        activity.webShare(json);
        assertEquals("https://i1", OnekeyShare.lastShared.get("imageUrl"));
        assertEquals("T", OnekeyShare.lastShared.get("title"));

        // Choosing no platform reports share_res 0.
        OnekeyShare.choosePlatform(null);
        activity.webShare(json);
        assertEquals("javascript:onShare('{\"share_res\":\"0\"}')", lastUrl(activity));
    }

    @Test
    public void pushTagsBindAndLogoutUnbinds() {
        MainActivity activity = start(null);
        // uid becomes the push account and the tags are bound as given.
        activity.bindPushTag("{\"uid\":\"u9\",\"tags\":\"vip\"}");
        assertEquals("u9", XGPushManager.account);
        assertEquals(new HashSet<>(Arrays.asList("vip")), XGPushManager.tags);
        // A comma-separated tags value is split into separate tags.
        activity.bindPushTag("{\"uid\":\"u9\",\"tags\":\"a,b\"}");
        assertTrue(XGPushManager.tags.containsAll(Arrays.asList("a", "b")));
        assertEquals("u9", activity.getSharedPreferences("uid", Context.MODE_PRIVATE).getString("uid", ""));

        // Logout clears the account and overwrites the stored uid with an empty string; the null
        // default shows the key was kept, not removed.
        activity.userLogout();
        assertNull(XGPushManager.account);
        assertEquals("", activity.getSharedPreferences("uid", Context.MODE_PRIVATE).getString("uid", null));
    }

    @Test
    public void muteBridgesSetAndReadTheVolume() {
        MainActivity activity = start(null);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Muting sets the music stream to 0 and calls back with the requested state;
        // checkMuteStatus then reports it.
        activity.execMute("{\"callback\":\"cb\",\"mute\":true}");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("javascript:cb('{\"mute\":true}')", lastUrl(activity));
        activity.checkMuteStatus("{\"callback\":\"st\"}");
        assertEquals("javascript:st('{\"mute\":true}')", lastUrl(activity));

        activity.execMute("{\"callback\":\"cb\",\"mute\":false}");
        // Unmuting restores 30 percent of the maximum, rounded: with 15 steps, round(4.5) = 5, the
        // same as VoiceUtils.setVoice100(30).
        assertEquals(Math.round(0.3f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.checkMuteStatus("{\"callback\":\"st\"}");
        assertEquals("javascript:st('{\"mute\":false}')", lastUrl(activity));
    }

    @Test
    public void activecompleteOpensDownloadListAndJumpToJsLoads() {
        MainActivity activity = start(null);
        activity.activecomplete();
        assertEquals(DownloadAppList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Bundle bundle = new Bundle();
        bundle.putString("strJSUrl", "javascript:refresh()");
        // jumpToJS loads the bundle's strJSUrl value as given.
        activity.jumpToJS(bundle);
        assertEquals("javascript:refresh()", lastUrl(activity));
    }

    @Test
    public void grantedPermissionPingsBaiduactiveOnFirstRunOnly() throws Exception {
        MainActivity activity = start(null);
        String[] permissions = {android.Manifest.permission.READ_PHONE_STATE};
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The ping runs in the background, so the test waits up to 10 s for the server to record
        // it.
        assertTrue(await(() -> server.baiduactive.size() == 1));
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A second grant must not ping again; settle gives background work about half a second
        // before the count is checked.
        settle();
        assertEquals(1, server.baiduactive.size());
    }
}
