/*
 * Builds TrackList descriptors and turns them into content-provider query parameters for the music
 * library. The lookup methods read one row from the track-lists or tracks URI and wrap it,
 * returning null and logging when no row comes back. The fixed-list factories need no query, only
 * a localized title or the given name. getQueryParamsTracksTable maps a TrackList's type, together
 * with the two sort choices, to a URI, a selection with its arguments and an ORDER BY string, and
 * packs these into a QueryParams.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.database.MusicLibraryProvider.TrackLists.TrackListsEntry;
import biz.valnonix.mdplayer.database.MusicLibraryProvider.Tracks.SubEntry;
import biz.valnonix.mdplayer.database.MusicLibraryProvider.Tracks.TracksEntry;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.models.QueryParams;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver.SortOrderPlayList;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver.SortOrderTracks;

public class TrackListsManager {

    private static final String TAG = TrackListsManager.class.getSimpleName();

    /**
     * Queries one row by id with excluded required to be 0, so an excluded list yields null just
     * like a missing one.
     */
    public static TrackList getTrackListFromTable(long id) {
        Uri uri = ContentUris.withAppendedId(TrackListsEntry.CONTENT_URI, id);
        Cursor cursor = MDPlayerApplication.getInstance().getContentResolver().query(
                uri, null, "track_lists.excluded=0", null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int typeColIdx = cursor.getColumnIndex("type");
            // The stored integer is used below as an index into TrackList.Type.values(); a value
            // outside that range throws ArrayIndexOutOfBoundsException.
            int typeVal = cursor.getInt(typeColIdx);

            int nameColIdx = cursor.getColumnIndex("name");
            String name = cursor.getString(nameColIdx);

            int data1ColIdx = cursor.getColumnIndex("data1");
            String data1 = cursor.getString(data1ColIdx);

            TrackList result = new TrackList(name, TrackList.Type.values()[typeVal], id, data1);
            // The cursor is closed on both branches before the method returns.
            cursor.close();

            return result;
        } else {
            if (cursor != null) cursor.close();
            Logger.e(TAG, "Track list with id:" + id + " does not exist");
        }

        return null;
    }


    /**
     * Wraps one track as a list of its own, titled with the track's title and carrying the track
     * id; unlike the table lookup, no excluded filter is applied.
     */
    public static TrackList getTrackListSingleTrack(long id) {
        Uri uri = ContentUris.withAppendedId(TracksEntry.CONTENT_URI, id);
        Cursor cursor = MDPlayerApplication.getInstance().getContentResolver().query(
                uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int titleColIdx = cursor.getColumnIndex("title");
            String title = cursor.getString(titleColIdx);

            TrackList result = new TrackList(title, TrackList.Type.SINGLE_TRACK, id);
            cursor.close();
            return result;
        } else {
            if (cursor != null) cursor.close();
            Logger.e(TAG, "Track with id:" + id + " does not exist");
        }
        return null;
    }


    /**
     * The fixed lists carry only a localized title and a type; which tracks they hold is decided
     * by the selection getQueryParamsTracksTable builds for that type.
     */
    public static TrackList getAllMusicTrackList() {
        return new TrackList(MDPlayerApplication.getInstance().getString(R.string.all_music_title)
                , TrackList.Type.ALL_MUSIC);
    }


    public static TrackList getFavoritesTrackList() {
        return new TrackList(MDPlayerApplication.getInstance().getString(R.string.favorites_title)
                , TrackList.Type.FAVORITES);
    }


    public static TrackList getMostListeningTrackList() {
        return new TrackList(MDPlayerApplication.getInstance().getString(R.string.most_listening_title)
                , TrackList.Type.MOST_LISTENING);
    }


    /**
     * The raw name is kept here; getQueryParamsTracksTable strips its spaces when matching.
     */
    public static TrackList getGenreTrackList(String name) {
        return new TrackList(name, TrackList.Type.GENRE);
    }


    public static TrackList getArtistTrackList(String name) {
        return new TrackList(name, TrackList.Type.ARTIST);
    }


    /**
     * Builds both orderings first, then lets the list type choose the URI and selection and which
     * ordering, if any, applies. Example: an ARTIST list named "The Band" with tracks sorted by
     * date descending yields TracksEntry.CONTENT_URI, selection "REPLACE(artist, ' ', '') LIKE ?",
     * argument "TheBand" and sort "added_timestamp COLLATE LOCALIZED DESC".
     */
    public static QueryParams getQueryParamsTracksTable(TrackList trackList
            , SortOrderTracks sortOrderTracks, SortOrderPlayList sortOrderPlayList) {

        Uri uri = TracksEntry.CONTENT_URI;

        String selectionSql = null;
        String[] selectionArgs = null;
        String sortStr;
        String sortPlaylistStr;
        //default order
        String sortTracks = "COLLATE LOCALIZED " + (sortOrderTracks.descending ? "DESC" : "ASC");
        switch (sortOrderTracks) {
            case artist:
                sortStr = "artist " + sortTracks + ", "
                        + "album " + sortTracks + ", "
                        + "track_number " + sortTracks + ", "
                        + "title " + sortTracks;
                break;
            case date:
                sortStr = "added_timestamp " + sortTracks;
                break;
            case file_name:
                sortStr = "file_name " + sortTracks;
                break;
            default:
                // title lands here, ordering by title with artist, album and added time as
                // tie-breakers.
                sortStr = "title " + sortTracks + ", "
                        + "artist " + sortTracks + ", "
                        + "album " + sortTracks + ", "
                        + "added_timestamp " + sortTracks;
                break;

        }

        // Built the same way from the playlist choice, but only FOLDER and CUSTOM lists use it.
        String sortPlaylist = "COLLATE LOCALIZED " + (sortOrderPlayList.descending ? "DESC" : "ASC");
        switch (sortOrderPlayList) {
            case title:
                sortPlaylistStr = "title " + sortPlaylist + ", "
                        + "artist " + sortPlaylist + ", "
                        + "album " + sortPlaylist + ", "
                        + "added_timestamp " + sortPlaylist;
                break;
            case artist:
                sortPlaylistStr = "artist " + sortPlaylist + ", "
                        + "album " + sortPlaylist + ", "
                        + "track_number " + sortPlaylist + ", "
                        + "title " + sortPlaylist;
                break;
            case date:
                sortPlaylistStr = "added_timestamp " + sortPlaylist;
                break;
            case file_name:
                sortPlaylistStr = "file_name " + sortPlaylist;
                break;
            default:
                // track_number reaches this default and sorts by album first, then track number,
                // so tracks of one album stay together.
                sortPlaylistStr = "album " + sortPlaylist + ", "
                        + "track_number " + sortPlaylist + ", "
                        + "artist " + sortPlaylist + ", "
                        + "title " + sortPlaylist;
                break;
        }


        switch (trackList.getType()) {
            case FOLDER:
                uri = ContentUris.withAppendedId(SubEntry.CONTENT_URI_TRACKS_FROM_FOLDERS, trackList.getId());
                // Excluded tracks are filtered out with "0" passed as a bound argument.
                selectionArgs = new String[]{"0"};
                selectionSql = "tracks.excluded = ?";
                sortStr = sortPlaylistStr;
                break;
            case CUSTOM:
                uri = ContentUris.withAppendedId(SubEntry.CONTENT_URI_TRACKS_FROM_TRACK_LIST, trackList.getId());
                // In a custom list, track_number order means the list's own stored order,
                // order_in_playlist, rather than album numbering; other choices use the playlist
                // ordering built above.
                sortStr = sortOrderPlayList == SortOrderPlayList.track_number
                        ? "order_in_playlist " + sortPlaylist : sortPlaylistStr;

                break;
            case SINGLE_TRACK:
                // A single track queries its own row by id, with no selection and no ordering.
                uri = ContentUris.withAppendedId(TracksEntry.CONTENT_URI, trackList.getId());
                selectionSql = null;
                sortStr = null;
                break;
            case ALL_MUSIC:
                // Keeps the tracks URI and the tracks ordering, adding no selection of its own.
                selectionSql = null;
                break;
            case ARTIST:
                /* Whitespace is removed from both the artist's name and the
                 * column value before pattern matching.
                 */
                selectionSql = "REPLACE(artist, ' ', '') LIKE ?";
                // With no % or _ in the name, LIKE compares the whole value, ignoring case for
                // ASCII letters in SQLite; either character in a name acts as a wildcard.
                selectionArgs = new String[]{trackList.getName().replace(" ", "")};
                break;
            case GENRE:
                /* Whitespace is removed from both the genre's name and the
                 * column value before pattern matching.
                 */
                selectionSql = "REPLACE(genre, ' ', '') LIKE ?";
                selectionArgs = new String[]{trackList.getName().replace(" ", "")};
                break;
            case FAVORITES:
                // Favorites keep the tracks ordering.
                selectionSql = "is_favorite = 1";
                break;
            case MOST_LISTENING:
                selectionSql = "number_of_playbacks >= 3";
                // The tracks ordering is replaced by play count, highest first, and the sort
                // string itself carries LIMIT 100.
                sortStr = "number_of_playbacks DESC LIMIT 100";
                break;
            case SEARCH_RESULT:
                uri = MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI;
                // The selection is the raw SQL held in the list's data1, with no arguments and no
                // ordering.
                selectionSql = trackList.getData1();
                sortStr = null;
                break;
            default:
                // Any type without a case above throws here instead of returning parameters.
                throw new IllegalArgumentException("File TrackLists Not Implemented Yet");
        }
        return new QueryParams(uri, selectionSql, selectionArgs, sortStr);
    }
}
