/*
 * Replaces the system clipboard's primary clip with content as label-less plain text; any earlier
 * clip is lost.
 */
package com.fenveren.game.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipeBoardUtils {

    public static void setClipeBoardContent(Context context, String content) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, content));
    }
}
