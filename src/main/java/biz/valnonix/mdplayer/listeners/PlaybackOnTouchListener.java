/*
 * Base for the playback button touch listeners, holding the handler they post delayed messages to,
 * the cover pager passed to track switching, and one hit rectangle reused on every event.
 */
package biz.valnonix.mdplayer.listeners;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;

import biz.valnonix.mdplayer.ui.views.LockableViewPager;

abstract class PlaybackOnTouchListener implements View.OnTouchListener {

    /**
     * Read once when the class loads and used as the delay before a press counts as long.
     */
    static final long LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();

    final Handler mMessageHandler;

    final LockableViewPager mTrackCoverPager;

    final Rect mRect = new Rect();

    PlaybackOnTouchListener(Handler messageHandler, LockableViewPager trackCoverPager) {
        mMessageHandler = messageHandler;
        mTrackCoverPager = trackCoverPager;
    }

    /**
     * The forward and rewind listeners call this first on every touch event.
     */
    protected abstract void processOnTouch();
}
