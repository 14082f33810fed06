/*
 * Callback that passes one string to its single shareComplete method.
 */
package com.fenveren.game.listener;

public interface ShareListener {
    void shareComplete(String str);
}
