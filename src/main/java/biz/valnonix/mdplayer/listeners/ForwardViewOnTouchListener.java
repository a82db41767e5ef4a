/*
 * Turns touches on the forward control into a tap-or-hold gesture. Pressing down queues a
 * next-track message to fire after the long-press timeout, and releasing decides between switching
 * track and stopping fast-forward. Subclasses supply processOnTouch, which runs before every
 * event.
 */
package biz.valnonix.mdplayer.listeners;

import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;
import biz.valnonix.mdplayer.ui.views.LockableViewPager;

public abstract class ForwardViewOnTouchListener extends PlaybackOnTouchListener {

    protected ForwardViewOnTouchListener(Handler messageHandler, LockableViewPager trackCoverPager) {
        super(messageHandler, trackCoverPager);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        processOnTouch();

        Rect hitRect = mRect;
        view.getHitRect(hitRect);

        // Event coordinates are local to the view, while the hit rect is in the parent's
        // coordinates; adding its left and top puts both in parent space. For example, left 100,
        // top 50 and a touch at (10, 5) give (110, 55).
        float x = motionEvent.getX() + hitRect.left;
        float y = motionEvent.getY() + hitRect.top;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // message 2: forward long-press pending
                mMessageHandler.sendEmptyMessageDelayed(PlaybackFragment.MESSAGE_NEXT_TRACK,
                        LONG_PRESS_TIMEOUT);
                break;
            case MotionEvent.ACTION_UP:
                actionUp();
                break;
            case MotionEvent.ACTION_MOVE:
                // Sliding outside the control cancels any queued fast-forward message.
                if (!hitRect.contains((int) x, (int) y)) {
                    // message 3: forward repeat
                    mMessageHandler.removeMessages(PlaybackFragment.MESSAGE_FAST_FORWARD);
                }
                break;
            default:
        }

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    /**
     * A next-track message that is still queued means the release came before the long-press
     * timeout, so it counts as a tap: switch forward and drop the message. Otherwise the hold has
     * begun, and removing fast-forward messages ends it.
     */
    private void actionUp() {
        if (mMessageHandler.hasMessages(PlaybackFragment.MESSAGE_NEXT_TRACK)) {
            PlaybackFragment.switchTrack(PlaybackFragment.Direction.FORWARD, mTrackCoverPager);
            mMessageHandler.removeMessages(PlaybackFragment.MESSAGE_NEXT_TRACK);
        } else {
            mMessageHandler.removeMessages(PlaybackFragment.MESSAGE_FAST_FORWARD);
        }
    }
}
