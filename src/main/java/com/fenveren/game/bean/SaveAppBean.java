/*
 * Plain data holder whose public fields describe one app and its download state; each setter only
 * assigns its field, so callers may write fields directly or through setters with the same effect.
 * progress and thread are written directly, having no setters.
 */
package com.fenveren.game.bean;

/**
 * 下载的应用：DownloadAppDb 中的一条记录，也是正在下载列表中的一项
 */
public class SaveAppBean {
    public int id;
    public String uid;
    public String downrelid;
    public String title;
    public String icon;
    /**
     * Kept as display text; nothing in this class parses it into a number.
     */
    public String size;
    public String version;
    public String downloadUrl;
    public String packageName;
    public String remark;
    /** 下载进度 0-100 */
    public int progress;
    /** 下载该应用的线程 */
    public Thread thread;

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDownrelid(String downrelid) {
        this.downrelid = downrelid;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
