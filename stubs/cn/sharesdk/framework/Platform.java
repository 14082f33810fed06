/*
 * Stand-in for the ShareSDK sign-in platform (no sign-in service is reachable here): only the
 * members the app calls. showUser reports cancel unless a run handed in a signed-in user first.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private HashMap<String, Object> signedInUser;
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** For a run: the user's fields that the next sign-in returns (userID among them). */
    public void setSignedInUser(HashMap<String, Object> fields) {
        signedInUser = fields;
    }

    public boolean isAuthValid() {
        return db.getUserId() != null;
    }

    public void removeAccount(boolean removeCookie) {
        db.clear();
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void showUser(String account) {
        if (signedInUser == null) {
            listener.onCancel(this, ACTION_USER_INFOR);
            return;
        }
        db.putAll(signedInUser);
        listener.onComplete(this, ACTION_USER_INFOR, new HashMap<>(signedInUser));
    }

    /** The content one share sends to the platform. */
    public static class ShareParams extends HashMap<String, Object> {
        public void setTitle(String title) {
            put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            put("imageUrl", imageUrl);
        }

        public void setUrl(String url) {
            put("url", url);
        }

        public void setSite(String site) {
            put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            put("siteUrl", siteUrl);
        }

        public void setShareType(int shareType) {
            put("shareType", shareType);
        }
    }
}
