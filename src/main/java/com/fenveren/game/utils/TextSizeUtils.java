/*
 * Two text helpers: one sizes part of a string with a span whose size comes from
 * Utils.getFontSize, and one reads a string resource.
 */
package com.fenveren.game.utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

public class TextSizeUtils {
    public static SpannableString setTextSizeByScreen(String str, Context context, int size,int startNum,int endNum) {
        SpannableString spStr = new SpannableString(str);
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(Utils.getFontSize(size,context));
        // startNum and endNum must lie within str, or setSpan throws. INCLUSIVE_INCLUSIVE makes
        // text later inserted at either edge take the size too.
        spStr.setSpan(ass, startNum, endNum, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spStr;
    }
    public static String getPrefaceString(Context context, int id) {
        String strReturn = context.getResources().getString(id);
        if (TextUtils.isEmpty(strReturn)) {
            strReturn = "";
        }
        return strReturn;
    }



}
