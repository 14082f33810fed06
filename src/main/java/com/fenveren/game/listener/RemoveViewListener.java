/*
 * One-method callback with no arguments, fired through removeViewComplete().
 */
package com.fenveren.game.listener;

public interface RemoveViewListener {
    void removeViewComplete();
}
