/*
 * One-method callback with no arguments, fired through cancel().
 */
package com.fenveren.game.listener;

public interface CancelDownloadListener {
    void cancel();
}
