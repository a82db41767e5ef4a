/*
 * Keeps the single active playback queue and the track list it came from, and rebuilds the queue
 * whenever the source changes. The constructor restores the list, loop mode, current track and
 * shuffled order from PlaybackStateSaver, and saveStateToSharedPrefs writes them back. A database
 * list becomes (order_in_playlist, track id) pairs from a content-resolver query. A CUE list
 * becomes (index, track number) pairs from the parsed cue sheet. A content observer on the tracks
 * table rebuilds a database queue on change, keeps the current track, reconciles the shuffled
 * order and then broadcasts that the queue changed.
 */
package biz.valnonix.mdplayer.playback;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.cue.CueParser;
import biz.valnonix.mdplayer.cue.CueSheet;
import biz.valnonix.mdplayer.cue.CueSheetWrapper;
import biz.valnonix.mdplayer.cue.FileData;
import biz.valnonix.mdplayer.cue.TrackData;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.models.QueryParams;
import biz.valnonix.mdplayer.models.TrackInfo;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Class for managing and storing in sharedprefs current playlist
 * for saving and restoring state
 */

public class PlaybackManager {
    private static final String TAG = PlaybackManager.class.getSimpleName();
    /**
     * Name of the app-private file that holds the shuffled order; it is written only while shuffle
     * is enabled and read back only then.
     */
    private static final String PLAYLIST_SHUFFLED = "playlist_shuffled";
    private AbstractPlaybackList mPlaybackList;
    private TrackList mTrackList;
    private CueSheetWrapper mCueSheetWrapper;
    /**
     * True by default and after any setCurrentPlaybackList call; false only when the constructor
     * found no saved track list and fell back to the all-music list. It is not persisted.
     */
    private boolean mPlaylistSelectedByUser = true;

    private static volatile PlaybackManager sInstance = null;
    private PlaybackManager(){
        // Null means nothing was saved, or a null list was saved (stored with type -1).
        mTrackList = PlaybackStateSaver.getTrackList();
        if(mTrackList == null) {
            markPlaylistAsSelectedByUser(false);
            mTrackList = TrackListsManager.getAllMusicTrackList();
        }

        int loopingState = PlaybackStateSaver.getLoopMode();

        TrackInfo trackInfo = new TrackInfo();
        long id = PlaybackStateSaver.getTrackId();
        int positionInPlaylist = PlaybackStateSaver.getTrackOrderInPlaylist();

        trackInfo.setId(id);
        trackInfo.setOrderInPlaylist(positionInPlaylist);

        // A CUE list is rebuilt from the cue file named by getData1, not from the database; if
        // parsing fails, the queue becomes a DatabasePlaybackList built from null while mTrackList
        // keeps the CUE entry.
        if(mTrackList != null && mTrackList.getType() == TrackList.Type.CUE) {
            try {
                File cueFile = new File(mTrackList.getData1());
                CueSheet cueSheet = CueParser.parse(cueFile);
                mCueSheetWrapper = new CueSheetWrapper(cueSheet, cueFile);

                List<Pair<Integer,Long>> playList = prepareCuePlayList(mTrackList, mCueSheetWrapper);

                mPlaybackList = new CuePlaybackList(playList, loopingState, mCueSheetWrapper);
            } catch (IOException|IllegalArgumentException e) {
                Log.w(TAG, e);
                mPlaybackList = new DatabasePlaybackList(null, loopingState);
            }
        } else {
            // True selects the sort that was stored as the playback sort when this list was
            // chosen, so the restored queue keeps its earlier order.
            List<Pair<Integer,Long>> playList = prepareDatabasePlayList(mTrackList, true);
            mPlaybackList = new DatabasePlaybackList(playList, loopingState);
        }

        // Applied before moveToTrack, so the current track is restored only after the list's
        // contents and order are set; getPlayList yields null when the file can't be read.
        if(MDPlayerPreferences.getShuffleEnabled()) {
            List<Pair<Integer, Long>> shuffledList = PlaybackStateSaver.getPlayList(PLAYLIST_SHUFFLED);
            mPlaybackList.setShuffledPlayList(shuffledList);
        }

        mPlaybackList.moveToTrack(trackInfo);
        listenForTracksUpdates();
    }


    /**
     * Synchronized lazy creation; the first call performs the full restore on the calling thread,
     * including a content-resolver query or a cue file parse.
     */
    public static synchronized PlaybackManager getInstance() {
        if (sInstance == null) {
            sInstance = new PlaybackManager();
        }
        return sInstance;
    }

    public boolean wasPlaylistSelectedByUser() {
        return mPlaylistSelectedByUser;
    }

    // use to mark that playlist was selected by user
    void markPlaylistAsSelectedByUser(boolean flag) {
        mPlaylistSelectedByUser = flag;
    }

    /**
     * With no current track, both id and order are stored as -1, the same values the getters
     * return when nothing is stored.
     */
    void saveStateToSharedPrefs(){
        PlaybackStateSaver.saveLoopMode(mPlaybackList.getLoopMode());

        PlaybackStateSaver.saveTrackId(mPlaybackList.getCurrentTrackInfo() != null? mPlaybackList.getCurrentTrackInfo().getId() : -1);
        PlaybackStateSaver.saveTrackOrderInPlaylist(mPlaybackList.getCurrentTrackInfo() != null? mPlaybackList.getCurrentTrackInfo().getOrderInPlaylist() : -1);

        if(MDPlayerPreferences.getShuffleEnabled()) {
            PlaybackStateSaver.savePlayList(PLAYLIST_SHUFFLED, mPlaybackList.getShuffledPlayList());
        }

        PlaybackStateSaver.saveTrackList(mTrackList);
    }

    public boolean isCurrentPlaybackListEmpty() {
        return getCurrentPlaybackList().isEmpty();
    }

    public boolean isSearchPlaybackList(){
        return getCurrentTrackList().getType() == TrackList.Type.SEARCH_RESULT;
    }

    public AbstractPlaybackList getCurrentPlaybackList() {
        return this.mPlaybackList;
    }

    public TrackList getCurrentTrackList() {
        return this.mTrackList;
    }

    public CueSheetWrapper getCurrentCueSheet() {
        return mCueSheetWrapper;
    }

    public boolean setCurrentPlaybackList(TrackList trackList) {
        return setCurrentPlaybackList(trackList, 0);
    }

    /**
     * The one-argument overload resolves to the int overload with position 0, and then the given
     * id is moved to. For a CUE list the int overload applies no position, so only the id move
     * counts. The id move also runs when the switch fails, on whichever list is current.
     */
    public boolean setCurrentPlaybackList(TrackList trackList, long trackId) {
        markPlaylistAsSelectedByUser(true);
        boolean flag = setCurrentPlaybackList(trackList);
        mPlaybackList.moveToTrackId(trackId);
        return flag;
    }

    public boolean setCurrentPlaybackList(TrackList trackList, int position) {
        markPlaylistAsSelectedByUser(true);
        TrackList previousTrackList = mTrackList;
        mTrackList = trackList;

        // The loop mode carries over from the outgoing queue to the new one.
        int loopingState = mPlaybackList.getLoopMode();

        // On a parse failure the previous track list is put back, mPlaybackList is left as it was,
        // and false is returned. This branch applies no start position, shuffle or sort save.
        if(mTrackList != null && mTrackList.getType() == TrackList.Type.CUE) {
            try {
                File cueFile = new File(mTrackList.getData1());
                CueSheet cueSheet = CueParser.parse(cueFile);
                mCueSheetWrapper = new CueSheetWrapper(cueSheet, cueFile);

                List<Pair<Integer,Long>> playList = prepareCuePlayList(mTrackList, mCueSheetWrapper);
                mPlaybackList =  new CuePlaybackList(playList, loopingState, mCueSheetWrapper);
                return true;
            } catch (Throwable e) {
                Log.e(TAG, "Can't parse cue file while preparing playback list", e);
                mTrackList = previousTrackList;
                return false;
            }
        } else {
            // False uses the sort currently chosen in the library screens. That sort is then
            // stored as the playback sort, so later rebuilds by updatePlaylist and the next start
            // reproduce this order.
            List<Pair<Integer,Long>> playList = prepareDatabasePlayList(trackList, false);
            mPlaybackList = new DatabasePlaybackList(playList, loopingState);

            PlaybackStateSaver.savePlaybackSortOrderTracks(SortStateSaver.getSortOrderTracks());
            PlaybackStateSaver.savePlaybackSortOrderPlayList(SortStateSaver.getSortOrderPlayList());

            mPlaybackList.moveToPos(position);
            boolean shuffle = MDPlayerPreferences.getShuffleEnabled();
            mPlaybackList.setShuffleOn(shuffle);
        }
        return true;
    }

    /**
     * Runs after the tracks table changes. It rebuilds with the saved playback sort and reconciles
     * the shuffled order. Pairs match only when both order and id are equal. Survivors keep their
     * shuffled order and new entries go at the end. The shuffled order is kept as is when the sizes are equal.
     */
    private void updatePlaylist() {
        // cue player no need to update play list
        if(mTrackList == null || mTrackList.getType() == TrackList.Type.CUE){
            return;
        }

        List<Pair<Integer, Long>> newPlayList = prepareDatabasePlayList(mTrackList, true);

        // Read from the old list before it is replaced; the new list is built from only the query
        // result and the loop mode.
        List<Pair<Integer, Long>> shuffledList = mPlaybackList.getShuffledPlayList();

        TrackInfo currentTrack = mPlaybackList.getCurrentTrackInfo();
        mPlaybackList = new DatabasePlaybackList(newPlayList, mPlaybackList.getLoopMode());

        // Example: with shuffled [(1,7),(0,5),(2,9)] and a query returning [(0,5),(1,7)], the
        // removed list is [(2,9)], which leaves [(1,7),(0,5)]. If the query instead adds a fourth
        // pair (3,4), it is appended to give [(1,7),(0,5),(2,9),(3,4)].
        if(shuffledList != null && shuffledList.size() != newPlayList.size()) {
            if(shuffledList.size() > newPlayList.size()) {
                List<Pair<Integer, Long>> removedElementsList = new ArrayList<>(shuffledList);
                removedElementsList.removeAll(newPlayList);
                shuffledList.removeAll(removedElementsList);
            } else {
                List<Pair<Integer, Long>> addedElementsList = new ArrayList<>(newPlayList);
                addedElementsList.removeAll(shuffledList);
                shuffledList.addAll(addedElementsList);
            }
        }
        // The reconciled order is passed to the new list only while shuffle is on.
        if(shuffledList != null && MDPlayerPreferences.getShuffleEnabled()) {
            mPlaybackList.setShuffledPlayList(shuffledList);
        }

        mPlaybackList.moveToTrack(currentTrack);
        // The screens that show the queue take the rebuilt order.
        MDPlayerApplication.getInstance().sendBroadcast(new Intent(PlaybackService.PLAYBACK_QUEUE_CHANGED));
    }

    /**
     * Returns without rebuilding or broadcasting when the queue is empty; otherwise the list
     * itself drops the given ids and DATABASE_TRACKS_DELETED is broadcast app-wide.
     */
    public void deleteTracksFromPlaybackList(List<Long> deletedTrackIds) {
        if(mPlaybackList.isEmpty()) {
            return;
        }
        mPlaybackList.rebuildWithDeletion(deletedTrackIds);

        Intent intent = new Intent("biz.valnonix.mdplayer.DATABASE_TRACKS_DELETED");
        MDPlayerApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Builds pairs in cursor order. True reads the saved playback sort and false reads the sort
     * now selected in the library. Example: a row with _id 42 and no order_in_playlist column
     * yields (-1, 42). A null track list or a null cursor gives an empty list, and so does a
     * cursor with no rows.
     */
    private static List<Pair<Integer,Long>> prepareDatabasePlayList(TrackList trackList, boolean playbackSortOrder) {
        if (trackList == null) return new ArrayList<>();
        List<Pair<Integer, Long>> playList = new ArrayList<>();
        QueryParams queryParams;
        if (playbackSortOrder) {
            queryParams = TrackListsManager.getQueryParamsTracksTable(trackList,
                    PlaybackStateSaver.getPlaybackSortOrderTracks(), PlaybackStateSaver.getPlaybackSortOrderPlayList());
        } else {
            queryParams = TrackListsManager.getQueryParamsTracksTable(trackList, SortStateSaver.getSortOrderTracks(), SortStateSaver.getSortOrderPlayList());
        }
        Cursor cursor = MDPlayerApplication.getInstance().getContentResolver().query(
                queryParams.getContentUri(),
                queryParams.getProjection(),
                queryParams.getSelection(),
                queryParams.getSelectionArgs(),
                queryParams.getSortOrder()
        );
        if (cursor == null) return playList;
        if (cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex("_id");
            int orderIndex = cursor.getColumnIndex("order_in_playlist");
            do {
                playList.add(new Pair<>(orderIndex > -1 ? cursor.getInt(orderIndex) : -1, cursor.getLong(idIndex)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return playList;
    }

    /**
     * Pairs each cue track's index with its track number; for example, tracks numbered 1, 2, 3
     * give (0,1), (1,2), (2,3). The result is empty when the list has no data1 or the wrapper has
     * no FileData.
     */
    private List<Pair<Integer,Long>> prepareCuePlayList(TrackList trackList, CueSheetWrapper cueSheetWrapper) {
        List<Pair<Integer,Long>> playList = new ArrayList<>();

        if(trackList != null && trackList.getData1() != null){
            FileData fileData = cueSheetWrapper.getFileData();
            if(fileData != null) {
                List<TrackData> trackDatas = fileData.getTrackData();
                for(int i = 0; i < trackDatas.size(); i++){
                    playList.add(new Pair<>(i, (long) trackDatas.get(i).getNumber()));
                }
            }
        }

        return playList;
    }

    private void listenForTracksUpdates() {
        // The Handler on the main looper makes updatePlaylist run on the main thread, and onChange
        // rebuilds only when the reported URI equals the tracks URI.
        ContentObserver contentObserver = new ContentObserver(
                new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI.equals(uri)) {
                    updatePlaylist();
                }
            }
        };
        MDPlayerApplication.getInstance().getContentResolver().registerContentObserver(
                MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, false,
                contentObserver);
    }
}
