/*
 * Wraps MediaPlayer so that it plays only a window of a source, a given length starting at an
 * offset, and reports position and duration relative to that window. Native completion is not
 * used. Instead, start and seekTo schedule an Rx timer for the time left in the window, and when
 * it fires the player pauses and calls the stored completion listener. A nested watcher runs a
 * second timer that reports once per play-through when half the window has played. A prepare
 * overload must run first, since it sets the window and primes the watcher that start, pause and
 * stop then update.
 */
package biz.valnonix.mdplayer.playback;

import android.media.MediaPlayer;
import android.util.Log;

import biz.valnonix.utils.RxUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

class CustomPlayer extends MediaPlayer {

    /**
     * Pending end-of-window timer: replaced by start and seekTo, and disposed by pause, stop,
     * reset and release.
     */
    private Disposable mCompletePlaybackDisposable;

    /**
     * Kept here and not passed to MediaPlayer, so the listener fires only from the end-of-window
     * timer.
     */
    private OnCompletionListener mOnCompletionListener;
    /**
     * Unlike the completion listener, this one survives reset and release, and it is handed to the
     * watcher again on every prepare.
     */
    private OnTrackPartPlayedListener mOnConsiderTrackPlayedListener;

    /**
     * Runs when the end-of-window timer fires. this.pause() also disposes the timer and gives the
     * watcher the final position before the listener is told.
     */
    private final Consumer<Long> mCompletePlaybackConsumer = new Consumer<Long>() {
        @Override
        public void accept(Long tick) {
            pause();
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(CustomPlayer.this);
            }
        }
    };
    private MinPlaybackDurationWatcher mMinPlaybackWatcher = new MinPlaybackDurationWatcher();

    /**
     * Offset of the window in source milliseconds: subtracted in getCurrentPosition and added in
     * seekTo.
     */
    private int mStartPos;
    /**
     * Window length in milliseconds, returned by getDuration in place of the source length.
     */
    private int mDuration;

    private boolean mPrepared = false;

    public CustomPlayer() {
    }

    /**
     * The checks run after the native prepare, so a rejected window throws with mPrepared and the
     * window fields unchanged. Example: source 60000, startPos 50000 and duration 20000 are
     * rejected because 70000 exceeds 60000.
     */
    public void prepare(int startPos, int duration) throws IOException, IllegalStateException {
        super.prepare();
        if (startPos < 0) {
            throw new IllegalArgumentException("Start position is negative");
        }
        if (duration < 0) {
            throw new IllegalArgumentException("Given mDuration must be greater than 0");
        }
        if (startPos + duration > super.getDuration()) {
            throw new IllegalArgumentException("Given mDuration is more than source mDuration");
        }
        // super.seekTo is used because this.seekTo would add the old mStartPos on top of startPos.
        super.seekTo(startPos);
        mPrepared = true;
        mStartPos = startPos;
        mDuration = duration;
        mMinPlaybackWatcher.onPrepare(mOnConsiderTrackPlayedListener, mDuration);
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        super.prepare();
        // Plain prepare makes the window the whole source, with offset 0 and length equal to the
        // native duration.
        mPrepared = true;
        mStartPos = 0;
        mDuration = super.getDuration();
        mMinPlaybackWatcher.onPrepare(mOnConsiderTrackPlayedListener, mDuration);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnConsiderTrackPlayedListener(OnTrackPartPlayedListener listener) {
        mOnConsiderTrackPlayedListener = listener;
    }

    @Override
    public void start() throws IllegalStateException {
        // The delay uses the window-relative position. Example: with startPos 10000, duration
        // 30000 and source position 25000, the relative position is 15000, so the timer fires
        // after 15000 ms, at source position 40000, the end of the window.
        mCompletePlaybackDisposable = Observable.timer(mDuration - this.getCurrentPosition(),
                TimeUnit.MILLISECONDS).compose(RxUtils.applyDefaultAsyncSchedulers())
                .subscribe(mCompletePlaybackConsumer);
        super.start();
        mMinPlaybackWatcher.onPlay();
    }

    @Override
    public void pause() throws IllegalStateException {
        super.pause();
        RxUtils.dispose(mCompletePlaybackDisposable);
        // The position passed is window-relative, which is what the watcher's threshold arithmetic
        // expects.
        mMinPlaybackWatcher.onPause(this.getCurrentPosition());
    }

    @Override
    public void seekTo(int msec) throws IllegalStateException {
        // msec is relative to the window, so seekTo(0) lands on the window start, not the source
        // start.
        super.seekTo(mStartPos + msec);
        // Only a running player needs its end timer rescheduled for the new distance to the end; a
        // paused one gets a new timer when start is called.
        if (this.isPlaying()) {
            RxUtils.dispose(mCompletePlaybackDisposable);
            mCompletePlaybackDisposable = Observable.timer(mDuration - this.getCurrentPosition(),
                    TimeUnit.MILLISECONDS).compose(RxUtils.applyDefaultAsyncSchedulers())
                    .subscribe(mCompletePlaybackConsumer);
        }
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public int getCurrentPosition() {
        // Example: with startPos 10000 and the source at 12500, this returns 2500.
        return super.getCurrentPosition() - mStartPos;
    }

    @Override
    public void stop() throws IllegalStateException {
        // super.pause skips this.pause, which would pass the position to the watcher; onStop below
        // restores the full threshold anyway.
        if (this.isPlaying()) {
            super.pause();
        }
        // The player is no longer playing here, so this rewind to the window start schedules no
        // new end timer.
        seekTo(0);
        mMinPlaybackWatcher.onStop();
        RxUtils.dispose(mCompletePlaybackDisposable);
    }

    @Override
    public void reset() {
        super.reset();
        mPrepared = false;
        mOnCompletionListener = null;
        mMinPlaybackWatcher.reset();
        RxUtils.dispose(mCompletePlaybackDisposable);
    }

    @Override
    public void release() {
        super.release();
        mPrepared = false;
        mOnCompletionListener = null;
        mMinPlaybackWatcher.reset();
        RxUtils.dispose(mCompletePlaybackDisposable);
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    /**
     * Adds up play time toward half the window and fires the listener once that total is reached.
     * It reports once per play-through, until onStop or reset clears the flag.
     */
    private static class MinPlaybackDurationWatcher {

        @SuppressWarnings("SpellCheckingInspection")
        private static final String TAG = "MinPlaybackDurationWtr";
        /**
         * Example: a 30000 ms window needs 15000 ms of play.
         */
        private static final float CONSIDER_PLAYED_DURATION_FACTOR = 0.5f;

        /**
         * Set only when the timer fires with a listener present. It blocks further timers in
         * onPlay and the adjustment in onPause.
         */
        private boolean mPartPlayed;
        private long mMinPlaybackDuration;
        private int mDuration;

        private Disposable mPartialPlaybackDisposable;

        private OnTrackPartPlayedListener mOnConsiderTrackPlayedListener;
        /**
         * With no listener the flag stays false, so a later play schedules the timer again.
         */
        private Consumer<Long> mPartialPlaybackConsumer = tick -> {
            if (mOnConsiderTrackPlayedListener != null) {
                mPartPlayed = true;
                mOnConsiderTrackPlayedListener.trackPartPlayed();
                Log.d(TAG, "Current track may be marked as played");
            }
        };

        MinPlaybackDurationWatcher() {
        }

        void onPrepare(OnTrackPartPlayedListener listener, int duration) {
            mDuration = duration;
            // Example: a duration of 30001 gives 15000.5, which the long cast in
            // calculateMinPlaybackDuration truncates to 15000.
            setMinPlaybackDuration(calculateMinPlaybackDuration(mDuration));
            mOnConsiderTrackPlayedListener = listener;
            Log.d(TAG, "onPrepare() duration: " + duration + ", min playback duration: "
                    + mMinPlaybackDuration);
        }

        void onPlay() {
            if (!mPartPlayed) {
                // Uses the current remaining threshold, which onPause may have lowered.
                mPartialPlaybackDisposable = Observable.timer(mMinPlaybackDuration, TimeUnit.MILLISECONDS)
                        .compose(RxUtils.applyDefaultAsyncSchedulers())
                        .subscribe(mPartialPlaybackConsumer);
            }
        }

        void onPause(int currentPos) {
            if (!mPartPlayed) {
                RxUtils.dispose(mPartialPlaybackDisposable);
                // The pending delay is the full threshold reduced by the position passed in.
                // Example: threshold 15000, paused at 10000 leaves 5000.
                setMinPlaybackDuration(calculateRemainingMinPlaybackDuration(
                        calculateMinPlaybackDuration(mDuration), currentPos));
            }
        }

        void onStop() {
            // Restores the full threshold and clears the flag, so playing the track again can be
            // counted again.
            setMinPlaybackDuration(calculateMinPlaybackDuration(mDuration));
            mPartPlayed = false;
            RxUtils.dispose(mPartialPlaybackDisposable);
        }

        void reset() {
            mPartPlayed = false;
            mMinPlaybackDuration = 0;
            mDuration = 0;
            mOnConsiderTrackPlayedListener = null;
            RxUtils.dispose(mPartialPlaybackDisposable);
        }

        private void setMinPlaybackDuration(long duration) {
            mMinPlaybackDuration = duration;
        }

        private long calculateMinPlaybackDuration(int duration) {
            return (long) (duration * CONSIDER_PLAYED_DURATION_FACTOR);
        }

        private long calculateRemainingMinPlaybackDuration(long minPlaybackDuration, int elapsed) {
            return minPlaybackDuration - elapsed;
        }
    }

    public interface OnTrackPartPlayedListener {
        void trackPartPlayed();
    }
}
