/*
 * Callback that passes one string to its single loginComplete method.
 */
package com.fenveren.game.listener;

public interface LoginListener {
    void loginComplete(String str);
}
