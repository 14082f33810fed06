/*
 * Reads ConnectivityManager's active network on every call and maps it to an int; nothing is
 * cached, so each result reflects the current state.
 */
package com.fenveren.game.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * -1 无网络，0 移动网络，1 WIFI 等其他网络
     */
    public static int getNetWorkStates(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is not yet connected counts as none.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 0 : 1;
    }
}
