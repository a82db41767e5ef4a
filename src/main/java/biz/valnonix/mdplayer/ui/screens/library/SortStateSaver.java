/*
 * Saves and restores the sort choices of four list screens in the app's default SharedPreferences.
 * Each screen uses a pair of keys: one holds the enum constant's ordinal and the other holds its
 * descending flag. Each save method writes both values. Each get method reads the ordinal back
 * through values(), falling back to a default constant, then copies the stored flag onto that
 * constant before returning it. The declaration order of each enum is therefore part of the stored
 * format.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import biz.valnonix.mdplayer.MDPlayerApplication;

public class SortStateSaver {

    /**
     * Keys come in pairs, one for the ordinal and one for the descending flag; the main library
     * and library screens keep separate pairs over the same enum.
     */
    private static final String SORT_ORDER_MAIN_LIBRARY = "sort_order_main_library";
    private static final String SORT_ORDER_LIBRARY = "sort_order_library";
    /**
     * Despite its name, saveSortOrderTracks writes the descending flag under this key, and the
     * ordinal under SORT_ORDER_TRACKS.
     */
    private static final String SORT_ORDER_TRACKS_DESCENDING = "sort_order_tracks";
    private static final String SORT_ORDER_PLAYLIST = "sort_order_playlist";
    private static final String SORT_ORDER_MAIN_LIBRARY_DESCENDING = "sort_order_main_library_descending";
    private static final String SORT_ORDER_LIBRARY_DESCENDING = "sort_order_library_descending";
    private static final String SORT_ORDER_TRACKS = "sort_order_tracks_descending";
    private static final String SORT_ORDER_PLAYLIST_DESCENDING = "sort_order_playlist_descending";


    /**
     * Resolved on every read and write from the application instance, so these static methods need
     * no context argument.
     */
    private static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MDPlayerApplication.getInstance());
    }


    public static void saveSortOrderMainLibrary(SortOrderLibrary sortOrderLibrary) {
        // Two separate editors, each applied asynchronously; apply() returns before the disk
        // write, while later reads in this process already see the new values.
        getSharedPreferences().edit().putInt(SORT_ORDER_MAIN_LIBRARY, sortOrderLibrary.ordinal()).apply();
        getSharedPreferences().edit().putBoolean(SORT_ORDER_MAIN_LIBRARY_DESCENDING, sortOrderLibrary.descending).apply();
    }

    public static SortOrderLibrary getSortOrderMainLibrary() {
        // With nothing stored, this falls back to name's ordinal, giving name ascending; a stored
        // ordinal beyond values().length would throw ArrayIndexOutOfBoundsException.
        SortOrderLibrary library = SortOrderLibrary.values()[getSharedPreferences().getInt(SORT_ORDER_MAIN_LIBRARY
                , SortOrderLibrary.name.ordinal())];
        // Enum constants are shared single instances, so this assignment changes the flag for
        // every holder of that constant, including a SortOrderLibrary returned earlier by
        // getSortOrderLibrary.
        library.descending = getSharedPreferences().getBoolean(SORT_ORDER_MAIN_LIBRARY_DESCENDING, false);
        return library;
    }


    public static void saveSortOrderLibrary(SortOrderLibrary sortOrderLibrary) {
        getSharedPreferences().edit().putInt(SORT_ORDER_LIBRARY, sortOrderLibrary.ordinal()).apply();
        getSharedPreferences().edit().putBoolean(SORT_ORDER_LIBRARY_DESCENDING, sortOrderLibrary.descending).apply();
    }

    public static SortOrderLibrary getSortOrderLibrary() {
        SortOrderLibrary library = SortOrderLibrary.values()[getSharedPreferences().getInt(SORT_ORDER_LIBRARY
                , SortOrderLibrary.name.ordinal())];
        library.descending = getSharedPreferences().getBoolean(SORT_ORDER_LIBRARY_DESCENDING, false);
        return library;
    }


    public static void saveSortOrderTracks(SortOrderTracks sortOrderTracks) {
        getSharedPreferences().edit().putInt(SORT_ORDER_TRACKS, sortOrderTracks.ordinal()).apply();
        getSharedPreferences().edit().putBoolean(SORT_ORDER_TRACKS_DESCENDING, sortOrderTracks.descending).apply();
    }

    public static SortOrderTracks getSortOrderTracks() {
        // Defaults to title ascending when nothing is stored.
        SortOrderTracks tracks = SortOrderTracks.values()[getSharedPreferences().getInt(SORT_ORDER_TRACKS
                , SortOrderTracks.title.ordinal())];
        tracks.descending = getSharedPreferences().getBoolean(SORT_ORDER_TRACKS_DESCENDING, false);
        return tracks;
    }


    public static void saveSortOrderPlayList(SortOrderPlayList sortOrderPlayList) {
        getSharedPreferences().edit().putInt(SORT_ORDER_PLAYLIST, sortOrderPlayList.ordinal()).apply();
        getSharedPreferences().edit().putBoolean(SORT_ORDER_PLAYLIST_DESCENDING, sortOrderPlayList.descending).apply();
    }

    public static SortOrderPlayList getSortOrderPlayList() {
        // Defaults to track_number ascending when nothing is stored.
        SortOrderPlayList list = SortOrderPlayList.values()[getSharedPreferences().getInt(SORT_ORDER_PLAYLIST
                , SortOrderPlayList.track_number.ordinal())];
        list.descending = getSharedPreferences().getBoolean(SORT_ORDER_PLAYLIST_DESCENDING, false);
        return list;
    }


    /**
     * Declaration order is persisted through ordinal(), so reordering or inserting constants
     * changes which choice a stored value maps to; descending belongs to the constant, not to a
     * single use.
     */
    public enum SortOrderPlayList {
        track_number, title, artist, date, file_name;
        public boolean descending;
    }

    public enum SortOrderTracks {
        title, artist, date, file_name;
        public boolean descending;
    }

    public enum SortOrderLibrary {
        name, date, type;
        public boolean descending;
    }

}
