/*
 * One-method callback with no arguments, fired through downloadFinish().
 */
package com.fenveren.game.listener;

public interface CompleteListener {
    void downloadFinish();
}
