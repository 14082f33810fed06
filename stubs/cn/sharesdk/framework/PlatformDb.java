/*
 * Stand-in for ShareSDK's stored account of a platform: the signed-in user's fields.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

import org.json.JSONObject;

public class PlatformDb extends HashMap<String, Object> {

    public String getUserId() {
        Object id = get("userID");
        return id == null ? null : String.valueOf(id);
    }

    public String exportData() {
        return new JSONObject(this).toString();
    }
}
