/*
 * Runs a third-party login through ShareSDK for a page-supplied JSON request and reports the
 * outcome as a javascript: URL string. The request's type selects QQ, Wechat or, for any other
 * value, SinaWeibo. Any stored authorization is cleared first, then a listener is attached, and
 * showUser starts the flow. The listener turns the platform's user data, or a failure, into a call
 * to the request's callback name with one single-quoted JSON argument, and hands that string to
 * the LoginListener.
 */
package com.fenveren.game.utils;

import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.fenveren.game.listener.LoginListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtils {

    /**
     * Expects json with string keys callback and type. If either key is missing or json does not
     * parse, the exception is only logged and loginListener is never called.
     */
    public static void login(String json, final LoginListener loginListener) {
        try {
            final JSONObject jsonObj = new JSONObject(json);
            final String callback = jsonObj.getString("callback");
            String type = jsonObj.getString("type");
            Platform platform;
            if (TextUtils.equals("QQ", type)) {
                platform = ShareSDK.getPlatform(QQ.NAME);
            } else if (TextUtils.equals("WEIXIN", type)) {
                platform = ShareSDK.getPlatform(Wechat.NAME);
            } else {
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
            }
            // Clearing a still-valid account makes each login authorize afresh instead of reusing
            // the previous one.
            if (platform.isAuthValid()) {
                platform.removeAccount(true);
            }

            platform.setPlatformActionListener(new PlatformActionListener() {
                @Override
                public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    // Success payloads use different keys per platform. QQ takes openid from the
                    // platform's stored data rather than from the user map. A JSONException here,
                    // such as no userID in that data, is only logged, so the listener gets no
                    // call.
                    String javascriptCall = null;
                    try {
                        JSONObject jsonObject = new JSONObject(platform.getDb().exportData());
                        HashMap<String, Object> map = new HashMap<>();
                        //qq登陆成功
                        if (TextUtils.equals("QQ", platform.getName())) {
                            map.put("login_type", "QQ");
                            map.put("login_res", "1");
                            map.put("openid", jsonObject.get("userID"));
                            map.put("figureurl_qq_2", hashMap.get("figureurl_qq_2"));
                            // opt gives null when unionid is absent, whereas get on the line above
                            // throws.
                            map.put("unionid", jsonObject.opt("unionid"));
                            map.put("nickname", hashMap.get("nickname"));
                        } else if (TextUtils.equals("Wechat", platform.getName())) {
                            map.put("login_type", "WEIXIN");
                            map.put("login_res", "1");
                            map.put("openid", hashMap.get("openid"));
                            map.put("headimgurl", hashMap.get("headimgurl"));
                            map.put("nickname", hashMap.get("nickname"));
                            map.put("unionid", hashMap.get("unionid"));
                            //微博登陆成功
                        } else {
                            map.put("login_type", "WEIBO");
                            map.put("login_res", "1");
                            map.put("idstr", hashMap.get("idstr"));
                            map.put("avatar_large", hashMap.get("avatar_large"));
                            map.put("screen_name", hashMap.get("screen_name"));
                        }
                        String jsonStr = Utils.madeForJSON(map);
                        // For callback cb this builds javascript:cb('{...}'). The JSON is escaped
                        // because it sits inside single quotes.
                        javascriptCall = new StringBuilder()
                                .append("javascript:")
                                .append(callback)
                                .append("('")
                                .append(escapeForScriptString(jsonStr))
                                .append("')").toString();
                        loginListener.loginComplete(javascriptCall);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Platform platform, int i, Throwable throwable) {
                    // Error and cancel both report login_res 0 with locally built JSON, passed
                    // without escaping.
                    JSONObject object = new JSONObject();
                    String javascriptCall = null;
                    try {
                        object.put("login_res", "0");
                        String jsonStr = object.toString();
                        javascriptCall = "javascript:" + callback + "('" + jsonStr + "')";
                    } catch (JSONException e) {
                    }
                    loginListener.loginComplete(javascriptCall);
                }

                @Override
                public void onCancel(Platform platform, int i) {
                    JSONObject object = new JSONObject();
                    String javascriptCall = null;
                    try {
                        object.put("login_res", "0");
                        String jsonStr = object.toString();
                        javascriptCall = "javascript:" + callback + "('" + jsonStr + "')";
                    } catch (JSONException e) {
                    }
                    loginListener.loginComplete(javascriptCall);
                }
            });
            // Starts authorization and the user-info request. Results arrive only through the
            // listener set above.
            platform.showUser(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Escapes text for a single-quoted JavaScript literal inside a javascript: URL. Backslash and
     * quote are escaped so the literal cannot end early. Percent becomes \x25 so the URL's
     * percent-decoding leaves it intact. CR, LF, U+2028 and U+2029 are escaped because they end a
     * line inside a script. For example, O'Ne\il becomes O\'Ne\\il.
     */
    private static String escapeForScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '%': sb.append("\\x25"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case 0x2028: sb.append("\\u2028"); break;
                case 0x2029: sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
