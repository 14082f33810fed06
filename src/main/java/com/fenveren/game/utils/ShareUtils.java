/*
 * Opens the ShareSDK one-key share panel for a page-supplied JSON request and reports the outcome
 * as a javascript: URL string through ShareListener. Everything runs on the UI thread of act.
 * Default content comes from title, url, desc and img. A per-platform callback then swaps in
 * qrimg2 for platforms whose name contains Moments and img2 for SinaWeibo. Completion, error and
 * cancel each build a call to the request's callback with share_res 1 or 0.
 */
package com.fenveren.game.utils;

import android.app.Activity;
import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

import com.fenveren.game.R;
import com.fenveren.game.listener.ShareListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtils {
    /**
     * The JSON must hold title, url, desc and img as strings, or the panel is never shown: the
     * exception is logged and shareListener is not called. act only supplies the UI thread, while
     * context supplies the app name and hosts the panel.
     */
    public static void share(Activity act, final Context context, final String json, final ShareListener shareListener) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject jsonObject = new JSONObject(json);
                    OnekeyShare oks = new OnekeyShare();
                    oks.setTitle(jsonObject.getString("title"));
                    oks.setTitleUrl(jsonObject.getString("url"));
                    oks.setText(jsonObject.getString("desc"));
                    oks.setImageUrl(jsonObject.getString("img"));
                    oks.setUrl(jsonObject.getString("url"));
                    oks.setComment("我是测试评论文本");
                    // The site name comes from the app's name resource, while the site URL is the
                    // request's url.
                    oks.setSite(context.getString(R.string.app_name));
                    oks.setSiteUrl(jsonObject.getString("url"));

                    // Runs for the chosen platform just before sending and overrides the defaults
                    // above for that platform only.
                    oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                            try {
                                if (platform.getName().contains("Moments")) {
                                    paramsToShare.setImageUrl(jsonObject.getString("qrimg2"));
                                    // Only this branch sets a share type.
                                    paramsToShare.setShareType(2);
                                    paramsToShare.setUrl(jsonObject.getString("url"));
                                    paramsToShare.setText(jsonObject.getString("desc"));
                                    paramsToShare.setTitle(jsonObject.getString("title"));
                                } else if (platform.getName().contains("SinaWeibo")) {
                                    paramsToShare.setUrl(jsonObject.getString("url"));
                                    paramsToShare.setText(jsonObject.getString("desc"));
                                    paramsToShare.setImageUrl(jsonObject.getString("img2"));
                                } else {
                                    paramsToShare.setTitle(jsonObject.getString("title"));
                                    paramsToShare.setText(jsonObject.getString("desc"));
                                    paramsToShare.setUrl(jsonObject.getString("url"));
                                    paramsToShare.setImageUrl(jsonObject.getString("img"));
                                }
                                // These three apply to every platform. However, a missing key in a
                                // branch above throws first and skips them.
                                paramsToShare.setTitleUrl(jsonObject.getString("url"));
                                paramsToShare.setSite(jsonObject.getString("url"));
                                paramsToShare.setSiteUrl(jsonObject.getString("url"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    oks.setCallback(new PlatformActionListener() {
                        @Override
                        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                            String javascriptCall = null;
                            JSONObject object = new JSONObject();
                            try {
                                object.put("share_res", "1");
                                String jsonStr = object.toString();
                                // For callback cb this yields javascript:cb('{"share_res":"1"}').
                                // If callback is missing, getString throws and the listener
                                // receives null.
                                javascriptCall = "javascript:" + jsonObject.getString("callback") + "('" + jsonStr + "')";
                            } catch (JSONException e) {
                            }
                            shareListener.shareComplete(javascriptCall);
                        }

                        @Override
                        public void onError(Platform platform, int i, Throwable throwable) {
                            // Error and cancel both send share_res 0, so the page cannot tell them
                            // apart. A missing callback again gives the listener null.
                            JSONObject object = new JSONObject();
                            String javascriptCall = null;
                            try {
                                object.put("share_res", "0");
                                String jsonStr = object.toString();
                                javascriptCall = "javascript:"+jsonObject.getString("callback")+"('" + jsonStr + "')";
                            } catch (JSONException e) {
                            }
                            shareListener.shareComplete(javascriptCall);
                        }

                        @Override
                        public void onCancel(Platform platform, int i) {
                            JSONObject object = new JSONObject();
                            String javascriptCall = null;
                            try {
                                object.put("share_res", "0");
                                String jsonStr = object.toString();
                                javascriptCall = "javascript:"+jsonObject.getString("callback")+"('" + jsonStr + "')";
                            } catch (JSONException e) {
                            }
                            shareListener.shareComplete(javascriptCall);
                        }
                    });

                    // Shows the panel. The share and the callbacks above happen later, after the
                    // user picks a platform.
                    oks.show(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
