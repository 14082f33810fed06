/*
 * Stand-in for Tencent's XG push client (no push service is reachable here): keeps the bound
 * account and its tags where a run can read them.
 */
package com.tencent.android.tpush;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class XGPushManager {
    public static String account;
    public static final Set<String> tags = new HashSet<>();

    public static void registerPush(Context context, String account) {
        XGPushManager.account = account;
    }

    public static void delAccount(Context context, String account) {
        if (account.equals(XGPushManager.account)) {
            XGPushManager.account = null;
            tags.clear();
        }
    }

    public static void setTags(Context context, String operateName, Set<String> tags) {
        XGPushManager.tags.addAll(tags);
    }

    public static void setTag(Context context, String tag) {
        tags.add(tag);
    }
}
