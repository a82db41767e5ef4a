/*
 * Turns audio focus changes into calls on an AudioFocusReaction and remembers the last change, so
 * that a later gain can undo only the loss that came before it. A duck is undone by raising the
 * volume again. A transient loss is undone by resuming, but only if pause() reported that playback
 * had been running. A permanent loss stops playback and is never undone.
 */
package biz.valnonix.mdplayer.playback;

import android.media.AudioManager;

class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {


    private AudioFocusReaction mAudioFocusListener;
    /**
     * Holds the result of pause() from the latest transient loss; it is read on the next gain to
     * decide whether to resume.
     */
    private boolean mWasPlayingWhenTransientLoss = false;
    /**
     * Starts at 0, which equals none of the loss constants tested below, so a gain that arrives
     * before any loss changes nothing.
     */
    private int mLastKnownAudioFocusState;


    AudioFocusChangeListener(AudioFocusReaction audioFocusListener) {
        mAudioFocusListener = audioFocusListener;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            mWasPlayingWhenTransientLoss = mAudioFocusListener.pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            mAudioFocusListener.stop();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            mAudioFocusListener.lowerVolume();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // return audio, if AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK was
            if (mLastKnownAudioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                mAudioFocusListener.raiseVolume();
            }
            // Resume playback after AUDIOFOCUS_LOSS_TRANSIENT was
            else if (mLastKnownAudioFocusState == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && mWasPlayingWhenTransientLoss) {
                mAudioFocusListener.play();
            }
        }

        // Recorded after every change, gains included, so a second gain in a row neither raises
        // the volume nor resumes again.
        mLastKnownAudioFocusState = focusChange;
    }


    public interface  AudioFocusReaction {
        void lowerVolume();
        void raiseVolume();

        /**
         * @return true if need to continue playing, if previously player was playing, else false
         */
        boolean pause();

        void play();

        void stop();
    }
}
