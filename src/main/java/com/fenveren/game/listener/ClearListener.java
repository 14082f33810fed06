/*
 * Callback with two no-argument notifications, clear() and delete().
 */
package com.fenveren.game.listener;

public interface ClearListener {
    void clear();

    void delete();
}
