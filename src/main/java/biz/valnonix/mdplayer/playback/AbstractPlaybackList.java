package biz.valnonix.mdplayer.playback;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Pair;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.models.TrackInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Represents list of tracks for playing.
 * Could be shuffled if user wants so
 */
public abstract class AbstractPlaybackList implements CustomPlayer.OnTrackPartPlayedListener {

    private static final String TAG = AbstractPlaybackList.class.getSimpleName();


    /** Current position in play list */
    private int mPlayPos;
    /** Track which is played now */
    private TrackInfo mCurrentTrack;


    /** If loop all in a play list, off or loop just one track */
    private int mLoopMode;

    /** Defines loop action means just stop at the end*/
    public final static int LOOP_OFF = 0;
    /** Defines loop action means cycle the play list*/
    public final static int LOOP_ALL = 1;
    /** Defines loop action means cycle current the track */
    public final static int LOOP_ONE = 2;


    /** Original order of tracks to play */
    private final List<Pair<Integer, Long>> mOriginalPlayList;
    /** Shuffled order of play tracks */
    private List<Pair<Integer, Long>> mShuffledPlayList;

    /** Shuffle is on or off */
    private boolean mShuffleOn;

    /** Currently used play list (shuffled or original) */
    private List<Pair<Integer, Long>> mCurrentPlayList;


    /**
     * The given list is kept as the original order, not copied, so deletions made through
     * rebuildWithDeletion also change the caller's list. The list starts unshuffled at position 0;
     * an empty list leaves the current track null.
     */
    AbstractPlaybackList(List<Pair<Integer, Long>> originalPlayList, int loopMode) {
        mOriginalPlayList = originalPlayList;
        mShuffledPlayList = null;
        mShuffleOn = false;
        mCurrentPlayList = mOriginalPlayList;

        mLoopMode = loopMode;

        moveToPos(0);
    }

    /**
     * Removes deleted ids from both orders. Each removed entry at or before the current position
     * moves mPlayPos back by one. For example, deleting positions 1 and 3 with mPlayPos 3 leaves
     * it at 1. mCurrentTrack is not changed here.
     */
    public synchronized void rebuildWithDeletion(List<Long> deletedTracksIds) {
        List<Pair<Integer, Long>> currentPlayList = mCurrentPlayList;
        List<Pair<Integer, Long>> anotherPlayList = mCurrentPlayList == mOriginalPlayList
                ? mShuffledPlayList : mOriginalPlayList;

        // Removing through the iterator allows deleting during the walk. indexOf runs before the
        // removal, so it gives the entry's position in the list as already shrunk by earlier
        // removals.
        Iterator<Pair<Integer, Long>> listIter = currentPlayList.iterator();
        while (listIter.hasNext()) {
            Pair<Integer, Long> track = listIter.next();
            if (deletedTracksIds.contains(track.second)) {
                if (currentPlayList.indexOf(track) <= mPlayPos) {
                    --mPlayPos;
                }
                // The argument list is consumed. Each id removes at most one entry, and the caller
                // sees its list shrink.
                deletedTracksIds.remove(track.second);
                //Remove also in abother list
                if (anotherPlayList != null) {
                    anotherPlayList.remove(track);
                }
                listIter.remove();
            }
        }
    }


    /**
     * Returns the prepared track. Returns null, after only a reset, when nothing is selected or
     * the source cannot be loaded.
     */
    public TrackInfo preparePlayer(CustomPlayer player, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (isEmpty() || mCurrentTrack == null) {
            player.reset();
            return null;
        }

        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running for playback while the screen is off.
        player.setWakeMode(MDPlayerApplication.getInstance(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnCompletionListener(onCompletionListener);
        // Registered so that trackPartPlayed callbacks reach this list.
        player.setOnConsiderTrackPlayedListener(this);
        try {
            player.setDataSource(MDPlayerApplication.getInstance(), mCurrentTrack.getFileUri());
            player.prepare();
            return mCurrentTrack;
        } catch (IOException ex) {
            Logger.e(TAG, ex);
            return null;
        }
    }

    public TrackInfo preparePlayer(CustomPlayer player, int savedPosition, MediaPlayer.OnCompletionListener onCompletionListener) {
        TrackInfo track = preparePlayer(player, onCompletionListener);
        // Seeks only when preparing succeeded, so a failed load keeps the player reset.
        if (player.isPrepared()) {
            player.seekTo(savedPosition);
        }
        return track;
    }



    // ----------- Movement methods -----------

    public synchronized void moveToTrackId(long trackId) {
        if (isEmpty()) return;

        int index = 0;

        if (mShuffleOn) {
            for (Pair<Integer, Long> track : mCurrentPlayList) {
                if (track.second == trackId) break;
                ++index;
            }
        } else {
            for (Pair<Integer, Long> track : mCurrentPlayList) {
                if (track.second == trackId) break;
                ++index;
            }
        }

        // An id that is not found falls back to the first track.
        if (index == mCurrentPlayList.size()) {
            index = 0;
        }

        mPlayPos = index;
        mCurrentTrack = getTrackInfo(index);
    }

    public synchronized void moveToTrack(TrackInfo track) {
        if (isEmpty() || track == null) return;

        int index = 0;
        boolean orderByPlaylist = track.getOrderInPlaylist() > -1;

        for (Pair<Integer, Long> trackPair : mCurrentPlayList) {

            if ((orderByPlaylist && trackPair.first == track.getOrderInPlaylist()) ||
                    (!orderByPlaylist && trackPair.second == track.getId())) {
                break;
            }
            ++index;
        }

        //If can't find loaded track set -1
        if (index == mCurrentPlayList.size()) {
            index = -1;
        }
        mPlayPos = index;
        mCurrentTrack = getTrackInfo(index);
    }

    public synchronized boolean hasTrack(TrackInfo track) {
        if (isEmpty() || track == null) return false;

        for (Pair<Integer, Long> trackPair : mCurrentPlayList) {

            if (trackPair.second == track.getId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return TrackInfo of track which is played now, or null if play list is empty
     */
    public TrackInfo getCurrentTrackInfo() {
        if (isEmpty()) return null;

        return mCurrentTrack;
    }

    /**
     * Moves to the first track of play list, if play list has more than one track
     */
    public synchronized void moveToFirstTrack() {
        if (isEmpty() || mCurrentPlayList.size() <= 1) return;

        mPlayPos = 0;
        mCurrentTrack = getTrackInfo(mPlayPos);
    }

    /** Moves to the specified position in play list
     * @param pos position of track in play list
     */
    public synchronized void moveToPos(int pos) {
        // Out-of-range positions are ignored, and mPlayPos and mCurrentTrack keep their old
        // values.
        if (isEmpty() || pos < 0 || pos >= mCurrentPlayList.size()) return;

        mPlayPos = pos;
        mCurrentTrack = getTrackInfo(mPlayPos);
    }

    /** Moves to the next track in the play list */
    public synchronized void moveToNextTrack() {

        if (isEmpty()) {
            return;
        }

        // Wraps to the first track after the last one, whatever mLoopMode is.
        if (isLastTrack()) {
            mPlayPos = 0;
        } else {
            ++mPlayPos;
        }

        mCurrentTrack = getTrackInfo(mPlayPos);
    }

    /** Moves to the previous track in the play list */
    public synchronized void moveToPreviousTrack() {
        if (isEmpty()) {
            return;
        }

        // Wraps backwards to the last track; for example, size 5 gives position 4.
        if (mPlayPos == 0) {
            mPlayPos = mCurrentPlayList.size() - 1;
        } else {
            --mPlayPos;
        }

        mCurrentTrack = getTrackInfo(mPlayPos);
    }

    /** If current track is the last one in play list */
    public synchronized boolean isLastTrack() {
        // A null list counts as being at the last track.
        return mCurrentPlayList == null || mPlayPos == mCurrentPlayList.size() - 1;
    }

    /** If current track is the first one in play list */
    public boolean isFirstTrack() {
        return mPlayPos == 0;
    }

    /** If playlist is empty */
    public synchronized boolean isEmpty() {
        return mCurrentPlayList == null || mCurrentPlayList.size() == 0;
    }

    // ----------- Loop shuffle methods ------------

    public synchronized void setShuffleOn(boolean shuffleOn) {
        if (isEmpty()) return;

        //Only create shuffled play list if user wants
        if (shuffleOn) {
            //We don't want to shuffle exactly the list it itself. Someone else can modify it at that time
            List<Pair<Integer, Long>> shuffledPlayList = new ArrayList<>(mCurrentPlayList);

            if(mPlayPos < 0 || mPlayPos > shuffledPlayList.size() - 1) {
                return;
            }

            // The current track is taken out before shuffling and put back at 0, so shuffling
            // never changes what is playing. For example, position 3 in [a,b,c,d,e] gives d
            // followed by a, b, c and e in random order.
            Pair<Integer, Long> currentTrack = shuffledPlayList.remove(mPlayPos);
            Collections.shuffle(shuffledPlayList);
            shuffledPlayList.add(0 , currentTrack); //Put current track to the first position and shuffle rest

            // setShuffledPlayList also sets mShuffleOn and switches mCurrentPlayList to the new
            // order.
            setShuffledPlayList(shuffledPlayList);
            mCurrentPlayList = shuffledPlayList;

            //VERY IMPORTANT TO CALL HERE, because mPlayPos and track order read from mOriginalPlayList now could be broken
            moveToTrack(mCurrentTrack);

        } else {
            mShuffleOn = shuffleOn;
            // The shuffled order is kept. moveToTrack then looks up the current track's position
            // in the original order.
            mCurrentPlayList = mOriginalPlayList;

            moveToTrack(mCurrentTrack);
        }
        // Shuffle changes are persisted right away.
        PlaybackManager.getInstance().saveStateToSharedPrefs();
    }


    // ----------- Getters -----------

    public int getLoopMode() {
        return mLoopMode;
    }

    /**
     * Cycles OFF, ALL, ONE, then back to OFF; any unknown value resets to LOOP_OFF.
     */
    public void nextLoopMode() {
        switch (mLoopMode) {
            case LOOP_OFF:
                mLoopMode = LOOP_ALL;
                break;
            case LOOP_ALL:
                mLoopMode = LOOP_ONE;
                break;
            case LOOP_ONE:
                mLoopMode = LOOP_OFF;
                break;
            default:
                mLoopMode = LOOP_OFF;
                break;
        }
    }

    public int getPlayPos() {
        return mPlayPos;
    }

    /**
     * Returns -1 when there is no list or the position is out of range.
     */
    public long getCurrentTrackId() {
        return getTrackIdByPosition(mPlayPos);
    }

    public List<Pair<Integer, Long>> getShuffledPlayList() {
        return mShuffledPlayList;
    }


    // ----------- Setters -----------

    public synchronized void setShuffledPlayList(List<Pair<Integer, Long>> playList) {
        // Installing a shuffled order always turns shuffle on and makes that order current.
        mShuffledPlayList = playList;
        mShuffleOn = true;
        mCurrentPlayList = mShuffledPlayList;
    }


    // ----------- Inner methods -----------

    private synchronized long getTrackIdByPosition(int pos) {
        if (mCurrentPlayList == null) {
            return -1;
        } else {
            return pos >= 0 && pos < mCurrentPlayList.size() ? mCurrentPlayList.get(pos).second : -1;
        }
    }

    /**
     * Returns the index of the first entry with this id in the current order, or -1 if there is
     * none.
     */
    public synchronized int getTrackPositionById(long trackId) {
        if (mCurrentPlayList == null) {
            return -1;
        } else {
            for (int i = 0; i < mCurrentPlayList.size(); ++i) {
                if (mCurrentPlayList.get(i).second == trackId) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Returns the live list itself, so changes made by callers affect playback.
     */
    public synchronized List<Pair<Integer, Long>> getCurrentPlayList() {
        return mCurrentPlayList;
    }

    /**
     * Builds the TrackInfo for an index into the current order (shuffled or original).
     */
    protected abstract TrackInfo getTrackInfo(int position);


    public abstract int setCurrentTrackFavorite(boolean favorite);


    /** Returns the track info which is played now */
    TrackInfo getCurrentTrack() {
        return mCurrentTrack;
    }
}
