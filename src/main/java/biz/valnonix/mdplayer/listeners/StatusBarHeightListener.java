/*
 * Callback interface that reports a new status bar height as an int.
 */
package biz.valnonix.mdplayer.listeners;

public interface StatusBarHeightListener {
    void onNewHeight(int height);
}
