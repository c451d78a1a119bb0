/*
 * Callback through which commands hand a reply key or message to the UI.
 */
package com.jalvolix.app.Command;

public interface UIHandler {
    public void updateUI(String msg, boolean isSending);
}
