/*
 * Callback handed a whole map of SaveAppBean entries keyed by string.
 */
package com.fenveren.game.listener;

import com.fenveren.game.bean.SaveAppBean;

import java.util.Map;

public interface DownloadingListener {
    void updateMap(Map<String, SaveAppBean> map);
}
