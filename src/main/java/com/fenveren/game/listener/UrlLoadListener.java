/*
 * Callback that passes a URL string to its urlLoadComplete method.
 */
package com.fenveren.game.listener;

public interface UrlLoadListener {
    void urlLoadComplete(String url);
}
