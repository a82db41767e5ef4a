/*
 * Persists playback state for PlaybackManager. Scalar values (current track id and order, loop
 * mode, playback position, playback sort orders and the current track list's fields) go to the
 * default SharedPreferences, and a list of (int, long) pairs goes to an app-private file. Each
 * setter uses apply(), which updates memory at once and writes to disk in the background. Each
 * getter returns a fixed default when nothing is stored. Enums are stored by ordinal, so
 * reordering TrackList.Type or the sort enums changes what the stored values mean.
 */
package biz.valnonix.mdplayer.playback;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Class for saving playback state to preferences
 */

public class PlaybackStateSaver {
    private static final String TAG = PlaybackStateSaver.class.getSimpleName();
    private static final String PLAYBACK_POSITION = "playback_position";
    private static final String LOOPING_STATE = "looping_state";
    private static final String CURRENT_TRACK_LIST_ID = "current_track_list_id";
    private static final String CURRENT_TRACK_LIST_NAME = "current_track_list_name";
    private static final String CURRENT_TRACK_LIST_DATA1 = "current_track_list_data1";
    private static final String CURRENT_TRACK_LIST_TYPE = "current_track_list_type";
    private static final String CURRENT_TRACK_ID = "current_track_id";
    private static final String CURRENT_TRACK_ORDER = "current_track_order";
    private static final String PLAYBACK_SORT_ORDER_TRACKS_DESCENDING = "playback_sort_order_tracks";
    private static final String PLAYBACK_SORT_ORDER_TRACKS = "playback_sort_order_tracks_descending";
    private static final String PLAYBACK_SORT_ORDER_PLAYLIST = "playback_sort_order_playlist";
    private static final String PLAYBACK_SORT_ORDER_PLAYLIST_DESCENDING = "playback_sort_order_playlist_descending";

    private static SharedPreferences getSharedPreferences(){
        return PreferenceManager.getDefaultSharedPreferences(MDPlayerApplication.getInstance());
    }

    /**
     * Lets the finally blocks close a stream that may be null or already closed, without an
     * exception masking the earlier result.
     */
    private static void closeQuietly(Closeable closeable){
        if(closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public static void saveTrackId(long id){
        getSharedPreferences().edit().putLong(CURRENT_TRACK_ID, id).apply();
    }

    /**
     * Returns -1 when nothing is stored, which is also the value saved when there is no current
     * track.
     */
    public static long getTrackId(){
        return getSharedPreferences().getLong(CURRENT_TRACK_ID, -1);
    }

    public static void saveTrackOrderInPlaylist(int order){
        getSharedPreferences().edit().putInt(CURRENT_TRACK_ORDER, order).apply();
    }

    public static int getTrackOrderInPlaylist(){
        return getSharedPreferences().getInt(CURRENT_TRACK_ORDER, -1);
    }

    public static void savePlaybackPosition(int playbackPosition) {
        getSharedPreferences().edit().putInt(PLAYBACK_POSITION, playbackPosition).apply();
    }

    public static int getPlaybackPosition() {
        return getSharedPreferences().getInt(PLAYBACK_POSITION, 0);
    }

    public static void saveLoopMode(int loopingState){
        getSharedPreferences().edit().putInt(LOOPING_STATE, loopingState).apply();
    }

    public static int getLoopMode(){
        return getSharedPreferences().getInt(LOOPING_STATE, 0);
    }

    /**
     * A null list is stored as id -1, null strings and type -1, which getTrackList reads back as
     * null.
     */
    public static void saveTrackList(TrackList trackList){

        getSharedPreferences().edit().putLong(CURRENT_TRACK_LIST_ID, trackList!= null? trackList.getId() : -1)
                .putString(CURRENT_TRACK_LIST_NAME, trackList != null? trackList.getName() : null)
                .putInt(CURRENT_TRACK_LIST_TYPE, trackList != null ? trackList.getType().ordinal() : -1)
                .putString(CURRENT_TRACK_LIST_DATA1, trackList != null ? trackList.getData1() : null).apply();
    }

    public static TrackList getTrackList(){
        String name = getSharedPreferences().getString(CURRENT_TRACK_LIST_NAME, null);
        long id = getSharedPreferences().getLong(CURRENT_TRACK_LIST_ID, -1);
        int ordinal = getSharedPreferences().getInt(CURRENT_TRACK_LIST_TYPE, -1);
        String data1 = getSharedPreferences().getString(CURRENT_TRACK_LIST_DATA1, null);
        // Only the type decides whether a list was stored; a stored list may still have a null
        // name or data1.
        if(ordinal != -1) return new TrackList(name, TrackList.Type.values()[ordinal], id, data1);
        return null;
    }

    /**
     * Format: an ObjectOutputStream header, then each pair's int followed by its long, with no
     * count, so the reader stops when no bytes remain. Mode 0 is Context.MODE_PRIVATE, which
     * replaces any earlier file. A null name or list writes nothing and leaves the old file in
     * place.
     */
    public static void savePlayList(String fileName, List<Pair<Integer,Long>> playList){
        if(fileName == null || playList == null) return;
        FileOutputStream fos = null;
        try {
            fos = MDPlayerApplication.getInstance().openFileOutput(fileName, 0);
            ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(fos));

            for(Pair<Integer,Long> item : playList){
                oos.writeInt(item.first);
                oos.writeLong(item.second);
            }

            oos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "Playlist saving failed", e);
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Reads pairs back in saved order while the stream reports available bytes. Returns null, not
     * an empty list, when the file can't be opened or read, such as before the first save; an
     * existing file with no pairs gives an empty list.
     */
    public static List<Pair<Integer,Long>> getPlayList(String fileName){
        List<Pair<Integer,Long>> playbackList = new ArrayList<>();
        FileInputStream fis = null;
        try {
            fis = MDPlayerApplication.getInstance().openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));

            Pair<Integer,Long> object = null;

            while(ois.available() > 0){
                object = new Pair<>(ois.readInt(), ois.readLong());
                playbackList.add(object);
            }

            ois.close();
            return playbackList;
        } catch (IOException e) {
            Log.e(TAG, "Playlist reading failed", e);
        } finally {
            closeQuietly(fis);
        }
        return null;
    }

    /**
     * The ordinal and the descending flag go under separate keys, which the matching getter reads.
     */
    public static void savePlaybackSortOrderTracks(SortStateSaver.SortOrderTracks order){
        getSharedPreferences().edit().putInt(PLAYBACK_SORT_ORDER_TRACKS, order.ordinal()).putBoolean(PLAYBACK_SORT_ORDER_TRACKS_DESCENDING, order.descending).apply();
    }

    /**
     * Defaults to title, ascending. The descending flag is written onto the shared enum constant,
     * so every holder of that constant sees the restored flag.
     */
    public static SortStateSaver.SortOrderTracks getPlaybackSortOrderTracks(){
        SortStateSaver.SortOrderTracks order = SortStateSaver.SortOrderTracks.values()[getSharedPreferences().getInt(PLAYBACK_SORT_ORDER_TRACKS, SortStateSaver
                .SortOrderTracks.title.ordinal())];
        order.descending = getSharedPreferences().getBoolean(PLAYBACK_SORT_ORDER_TRACKS_DESCENDING, false);
        return order;
    }

    public static void savePlaybackSortOrderPlayList(SortStateSaver.SortOrderPlayList order){
        getSharedPreferences().edit().putInt(PLAYBACK_SORT_ORDER_PLAYLIST, order.ordinal()).putBoolean(PLAYBACK_SORT_ORDER_PLAYLIST_DESCENDING, order.descending).apply();
    }

    /**
     * Defaults to track_number, ascending; as with tracks, the flag is set on the shared enum
     * constant.
     */
    public static SortStateSaver.SortOrderPlayList getPlaybackSortOrderPlayList(){
        SortStateSaver.SortOrderPlayList order = SortStateSaver.SortOrderPlayList.values()[getSharedPreferences().getInt(PLAYBACK_SORT_ORDER_PLAYLIST, SortStateSaver
                .SortOrderPlayList.track_number.ordinal())];
        order.descending = getSharedPreferences().getBoolean(PLAYBACK_SORT_ORDER_PLAYLIST_DESCENDING, false);
        return order;
    }

}
