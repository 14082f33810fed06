package com.fenveren.game.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.fenveren.game.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static WebView web(MainActivity activity) {
        return (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webView)).getView();
    }

    @Test
    public void startOpensHomePageWithUserAgentAndHeaders() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(activity);
        String home = "https://h5.gamecenter.example/wapv25/index?appid=1001";
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(home, headers.get("Referer"));
        assertTrue(headers.containsKey("imei"));
        assertTrue(web.getSettings().getUserAgentString().endsWith(" pushTag h5appv1.0v deviceopen:" + android.os.Build.MODEL
                + ":deviceclose osopen:" + android.os.Build.VERSION.RELEASE + ":osclose appidopen:1001:appidclose"));
    }
}
