/*
 * Callback that CleanCache.clearAllCache invokes after its cache folders are deleted.
 */
package com.fenveren.game.listener;

public interface CleanCacheListener {
    void cleanComplete();
}
