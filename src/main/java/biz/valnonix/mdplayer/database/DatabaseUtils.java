/*
 * Static helpers that read and change the music library through the app's content provider, always
 * via the ContentResolver of the application singleton. Reads query a table or sub-URI and copy
 * cursor rows into sets, lists or maps. Multi-row writes are gathered as ContentProviderOperation
 * lists and sent in one applyBatch call to the provider authority, then MiscUtils.notifyUriChange
 * is called on the affected URI. Most changes to hidden or source folders, and the forced metadata
 * reset, also call MusicGrabberService.startScan. The class holds no mutable state; appending to a
 * playlist reads the current highest order before building its inserts.
 */
package biz.valnonix.mdplayer.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.models.TrackInfo;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.storage.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatabaseUtils {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = DatabaseUtils.class.getSimpleName();

    /**
     * Integer written for SQL booleans: stored into the excluded column and bound as the
     * is_favorite argument.
     */
    private static final int SQL_BOOL_TRUE = 1;
    // COUNT/GROUP BY statements return "count"-alias
    private static final String COLUMN_NAME_COUNT = "count";


    /**
     * Returns name of custom track lists stored in database
     */
    public static HashSet<String> getExistingCustomTrackListsNames() {
        // Filled with names of track lists whose type is CUSTOM (stored as the enum ordinal) and
        // that are not excluded; a null cursor yields an empty set, and duplicate names collapse
        // to one entry.
        HashSet<String> trackListNames = new HashSet<>();

        // Clear list and fill from cursor
        Cursor playListCursor = MDPlayerApplication.getInstance().getContentResolver()
                .query(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, null,
                        "type = ? AND track_lists.excluded = 0",
                        new String[]{String.valueOf(TrackList.Type.CUSTOM.ordinal())}, null);
        if (playListCursor != null) {
            // Looked up once before the loop so each row only costs a getString call.
            int nameColumn = playListCursor
                    .getColumnIndex("name");

            trackListNames.clear();

            while (playListCursor.moveToNext()) {
                trackListNames.add(
                        playListCursor.getString(nameColumn));
            }
            playListCursor.close();
        }
        return trackListNames;
    }

    /**
     * Returns full info about track saved in database
     */
    public static TrackInfo getTrackInfoFromTracksTable(long trackId) {
        // -1 is treated as "no track", so no query is made and null is returned.
        if (trackId == -1L) return null;

        // Appending the id to the tracks URI asks the provider for that single row, so only the
        // first row is read.
        Uri uri = ContentUris.withAppendedId(
                MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, trackId);
        Cursor trackCursor = MDPlayerApplication.getInstance().getContentResolver().query(uri,
                null, null, null, null);

        if (trackCursor != null) {
            TrackInfo trackInfo;
            if (trackCursor.moveToFirst()) {
                // Initialize track from cursor
                trackInfo = TrackInfo.buildFromCursor(trackCursor);
            } else {
                // An id with no row is logged and reported as null, the same result as a null
                // cursor, so callers cannot tell the two cases apart.
                trackCursor.close();
                Logger.e(TAG, "Couldn't read track from database: " + trackId);
                return null;
            }
            trackCursor.close();
            return trackInfo;
        } else {
            return null;
        }
    }

    /**
     * Returns list of folders that should be hidden from search
     */
    public static HashSet<String> getHiddenFolders() {
        // Returned as a fresh set; a null cursor gives an empty set rather than null.
        HashSet<String> hiddenPaths = new HashSet<>();
        Cursor hiddenFoldersCursor =
                MDPlayerApplication.getInstance().getContentResolver()
                        .query(MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI,
                                null,
                                null, null, null);
        if (hiddenFoldersCursor != null) {
            int pathIndex = hiddenFoldersCursor
                    .getColumnIndex("path");
            // Clear current identifiers
            hiddenPaths.clear();
            while (hiddenFoldersCursor.moveToNext()) {
                hiddenPaths.add(hiddenFoldersCursor.getString(pathIndex));
            }
            hiddenFoldersCursor.close();
        }
        return hiddenPaths;
    }

    /**
     * Deletes hidden folders from database
     */
    public static void deleteFromHidden(Set<Long> selectedIds) {
        // An empty set returns before any batch is sent, so no notification and no rescan happen;
        // a null set throws NullPointerException here.
        if (selectedIds.size() == 0) return;
        ArrayList<ContentProviderOperation> deleteHiddenOperations = new ArrayList<>();
        for (Long selectedId : selectedIds) {
            // Each selected id becomes its own delete operation matched on _id, so three ids
            // produce three operations in one batch.
            deleteHiddenOperations.add(
                    ContentProviderOperation.newDelete(
                            MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI)
                            .withSelection(
                                    "_id=?",
                                    new String[]{String.valueOf(selectedId)}
                            ).build()
            );
        }

        Context context = MDPlayerApplication.getInstance();
        try {
            // The batch goes to the provider authority in one call; on RemoteException or
            // OperationApplicationException the catch logs it and the notify and rescan below are
            // skipped.
            context.getContentResolver()
                    .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", deleteHiddenOperations);
            MiscUtils.notifyUriChange(MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI);
            // The rescan follows the notification so the scanner can pick up tracks from the
            // folders that are no longer hidden.
            if (deleteHiddenOperations.size() > 0) MusicGrabberService.startScan();
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Deletes hidden-folder rows matched by exact path, without notifying observers or starting a
     * scan; null or empty input does nothing.
     */
    static void deleteFromHiddenByPath(List<String> pathsList) {
        if (pathsList == null || pathsList.size() == 0) return;

        ArrayList<ContentProviderOperation> deleteHiddenOperations =
                new ArrayList<>();
        for (String path : pathsList) {
            deleteHiddenOperations
                    .add(ContentProviderOperation.newDelete(
                            MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI)
                            .withSelection("path=?",
                                    new String[]{path})
                            .build());
        }

        Context context = MDPlayerApplication.getInstance();

        try {
            // Failures are only logged, so callers get no signal that the rows may still be
            // present.
            context.getContentResolver()
                    .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", deleteHiddenOperations);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(TAG, e);
        }

    }

    /**
     * Deletes specified path from hidden sources
     *
     * @param path path to delete
     * @return true if something was deleted
     */
    public static boolean deleteFromHidden(final String path) {
        // A null or empty path returns false without touching the database.
        if (TextUtils.isEmpty(path)) return false;

        // Deletes every hidden row whose path equals the argument, so duplicate rows for one path
        // are all removed and counted.
        int rowsDeleted = MDPlayerApplication.getInstance().getContentResolver()
                .delete(MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI,
                        "path = ?",
                        new String[]{String.valueOf(path)});

        // Observers are notified even when no row matched.
        MiscUtils.notifyUriChange(
                MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI);

        // True only when at least one row was removed.
        return rowsDeleted > 0;
    }

    /**
     * Adds folder to hidden folders
     */
    public static void addFolderToHidden(long folderId) {
        // Prepare URI
        Uri uri = Uri.withAppendedPath(
                MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI,
                String.valueOf(folderId));

        // Get path of folder we are going to hide
        Context context = MDPlayerApplication.getInstance();
        // The track list row is fetched by id; its data1 column holds the folder path.
        Cursor folderCursor = context.getContentResolver().query(uri, null, null, null, null);

        // A null cursor ends the method silently, with no toast and no scan.
        if (folderCursor == null) return;

        // data1 is read as the folder path of a folder track list.
        int pathIndex = folderCursor.getColumnIndex("data1");

        if (folderCursor.moveToFirst()) {
            String path = folderCursor.getString(pathIndex);
            // A track list with no path (for example a custom list) cannot be hidden, so the
            // cursor is closed and nothing is written.
            if (path == null) {
                folderCursor.close();
                return;
            }

            // getHiddenFolders runs a second full query, so hiding the same path twice shows the
            // toast instead of inserting a duplicate row.
            if (!getHiddenFolders().contains(path)) {
                ContentValues cv = new ContentValues();
                cv.put("path", path);
                // The display name is the last path segment: "/storage/music/rock" is stored with
                // name "rock".
                cv.put("name",
                        new File(path).getName());

                context.getContentResolver()
                        .insert(MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry.CONTENT_URI, cv);
                // Only a rescan follows the insert; no URI notification is sent from here.
                MusicGrabberService.startScan();
            } else {
                ToastUtils.makeToast(R.string.already_hidden);
            }
        }
        folderCursor.close();
    }

    /**
     * Inserts one source folder row and returns its new id, parsed from the last segment of the
     * URI the provider returns, e.g. ".../5" gives 5.
     */
    public static long addToSourceFolder(String path) {
        ContentValues cv = new ContentValues();
        cv.put("path", path);
        Uri uri = MDPlayerApplication.getInstance()
                .getContentResolver()
                .insert(MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI, cv);
        // Observers of the source folder table are told after each single insert.
        MiscUtils.notifyUriChange(MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Reads every path from the source folders table into a set; both an empty table and a null
     * cursor give an empty set.
     */
    public static HashSet<String> getCustomSourceStorageFolders() {
        HashSet<String> uniqueDirectories = new HashSet<>();

        Cursor directoriesCursor = MDPlayerApplication.getInstance().getContentResolver()
                .query(MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI,
                        null, null, null, null);

        // Check if the cursor is empty
        if ((directoriesCursor != null) && !directoriesCursor.moveToFirst()) {
            // An empty table is logged as a warning and answered with a new empty set.
            Logger.w(TAG, "Selected directories table is empty");
            directoriesCursor.close();
            return new HashSet<>();
        }

        // Iterate through list
        if (directoriesCursor != null) {
            // do-while is used because moveToFirst above already placed the cursor on the first
            // row.
            do {
                uniqueDirectories
                        .add(directoriesCursor.getString(directoriesCursor
                                .getColumnIndex("path")));
            } while (directoriesCursor.moveToNext());
            directoriesCursor.close();
        }
        return uniqueDirectories;
    }

    /**
     * Adds list of tracks to existing playlist
     *
     * @param trackListId id of playlist
     * @param trackIds    list of IDs
     */
    public static void addMultipleToExistingPlaylist(long trackListId, long... trackIds)
            throws RemoteException, OperationApplicationException {
        // -1 when the list has no entries, so the first new track gets order 0.
        long lastPlaylistOrder = getMaxTrackOrderForTrackList(trackListId);
        ArrayList<ContentProviderOperation> addTracksToPlaylistOperations = new ArrayList<>();

        // Iterate through list and add tracks to playlist-table
        for (int i = 0; i < trackIds.length; i++) {
            // Order is i + last + 1: with an existing maximum of 4, three new tracks get 5, 6 and
            // 7; with an empty list they get 0, 1 and 2.
            addTracksToPlaylistOperations.add(
                    ContentProviderOperation.newInsert(
                            MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI)
                            // playlist ID
                            .withValue("track_list_id", trackListId)
                            // track Id
                            .withValue("track_id", trackIds[i])
                            // order in playlist
                            .withValue("order_in_playlist",
                                    i + lastPlaylistOrder + 1)
                            .build()
            );
        }

        // Unlike the other batch writers, exceptions propagate to the caller, which declares them.
        MDPlayerApplication.getInstance().getContentResolver()
                .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", addTracksToPlaylistOperations);

        // Only the track lists URI is notified; the data table and per-list track URIs are not.
        MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
    }

    /**
     * Returns true if track with specified id exists in playlist with specified id
     *
     * @param trackListId id of playlist
     * @param trackId wanted track id
     */
    public static boolean customPlaylistContainsTrack(long trackListId, long trackId) {
        // Sub-URI listing the tracks of one track list, with the list id appended.
        Uri customPlaylistUri =
                ContentUris.withAppendedId(
                        MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_TRACK_LIST,
                        trackListId);

        // Selection is built as "tracks._id = ? " so the track id is bound as an argument.
        Cursor customPlaylistCursor = MDPlayerApplication
                .getInstance()
                .getContentResolver()
                .query(customPlaylistUri,
                        null,
                        composeSelectionPart(
                                composeColumnName("tracks",
                                        "_id")
                                ),
                        new String[]{String.valueOf(trackId)},
                        null
                );

        // playlist contains the track
        if (customPlaylistCursor != null && customPlaylistCursor.getCount() > 0){
            customPlaylistCursor.close();
            return true;
        }

        // A null cursor is reported as false.
        if (customPlaylistCursor != null) customPlaylistCursor.close();
        return false;
    }

    /**
     * Returns true if track with specified id is in any track list
     *
     * @param trackId - track id
     */
    public static boolean customPlaylistContainsTrack(long trackId) {
        // The data table links tracks to lists, so a match in any row means the track belongs to
        // at least one list of any type.
        Uri customPlaylistUri = MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI;

        Cursor customPlaylistCursor = MDPlayerApplication
                .getInstance()
                .getContentResolver()
                .query(customPlaylistUri,
                        null,
                        "track_id = ?",
                        new String[] {String.valueOf(trackId)},
                        null
                );

        // track list contains the track
        if (customPlaylistCursor != null && customPlaylistCursor.getCount() > 0){
            customPlaylistCursor.close();
            return true;
        }

        if (customPlaylistCursor != null) customPlaylistCursor.close();
        return false;
    }

    /**
     * Returns list of tracks ids from folder
     *
     * @param folderId db id of folder track list
     * @return list with ids of songs in folder
     */
    public static List<Long> tracksFromFolders(long folderId) {
        // Stays empty when the folder has no visible tracks or the cursor is null.
        List<Long> songIds = new ArrayList<>();

        // Sub-URI listing the tracks of a folder track list, with its id appended.
        Uri tracksFromFolderUri =
                ContentUris.withAppendedId(
                        MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_FOLDERS,
                        folderId);
        // Binding "0" to tracks.excluded limits the result to tracks that are not excluded.
        String select_args[] = new String[]{"0"};
        Cursor tracksFromFolderCursor = MDPlayerApplication.getInstance().getContentResolver()
                .query(tracksFromFolderUri,
                        null,
                        " tracks.excluded = ? ",
                        select_args, null);

        // Check if the cursor is empty
        if ((tracksFromFolderCursor != null) && !tracksFromFolderCursor.moveToFirst()) {
            tracksFromFolderCursor.close();
            return songIds;
        }

        // fill songIds
        if (tracksFromFolderCursor != null) {
            // Column index is resolved once and reused for every row.
            int songIdColumn = tracksFromFolderCursor.getColumnIndex("_id");
            do {
                songIds.add(tracksFromFolderCursor.getLong(songIdColumn));
            } while (tracksFromFolderCursor.moveToNext());
            tracksFromFolderCursor.close();
        }
        return songIds;
    }

    /**
     * Returns visible tracks of the specified folder track list
     */
    public static List<TrackInfo> tracksFromTrackList(long trackListId) {
        // Returns full TrackInfo objects rather than ids, otherwise using the same query as
        // tracksFromFolders.
        List<TrackInfo> tracks = new ArrayList<>();

        Uri tracksFromFolderUri =
                ContentUris.withAppendedId(
                        MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_FOLDERS,
                        trackListId);
        String select_args[] = new String[]{"0"};
        Cursor tracksFromFolderCursor = MDPlayerApplication.getInstance().getContentResolver()
                .query(tracksFromFolderUri,
                        null,
                        " tracks.excluded = ? ",
                        select_args, null);

        // moveToFirst guards the do-while so an empty cursor adds nothing.
        if (tracksFromFolderCursor != null && tracksFromFolderCursor.moveToFirst()) {
            do {
                tracks.add(TrackInfo.buildFromCursor(tracksFromFolderCursor));
            } while (tracksFromFolderCursor.moveToNext());
        }
        // Closed in both the empty and the filled case.
        if (tracksFromFolderCursor != null) tracksFromFolderCursor.close();

        return tracks;
    }

    /**
     * Returns list of tracks ids from current artist
     *
     * @param artistName name of artist we need to filter for
     * @return list with ids of songs from artist
     */
    public static ArrayList<Long> tracksFromArtists(String artistName) {
        // Ids of tracks whose artist matches the given name, with spaces ignored.
        ArrayList<Long> songIds = new ArrayList<>();

        // Fetch all tracks with specified name, spaces aren't included
        Cursor artistsCursor = MDPlayerApplication.getInstance().getContentResolver()
                .query(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, null,
                        "REPLACE(artist, ' ', '') LIKE ?",
                        new String[]{artistName.replace(" ", "")}, null);

        // Check if the cursor is empty
        if ((artistsCursor != null) && !artistsCursor.moveToFirst()) {
            artistsCursor.close();
            return songIds;
        }

        // Fill songIds
        if (artistsCursor != null) {
            int songIdColumn = artistsCursor.getColumnIndex("_id");
            do {
                songIds.add(artistsCursor.getLong(songIdColumn));
            } while (artistsCursor.moveToNext());
            artistsCursor.close();
        }

        return songIds;
    }

    /**
     * Returns list of tracks ids from current playing genre
     *
     * @param genreName name of genre we need to filter for
     * @return list with ids of songs from genre
     */
    public static ArrayList<Long> tracksFromGenres(String genreName) {
        // Same matching rules as tracksFromArtists, applied to the genre column.
        ArrayList<Long> songIds = new ArrayList<>();

        // Fetch all tracks with specified genre, spaces aren't included
        Cursor genresCursor = MDPlayerApplication.getInstance().getContentResolver()
                .query(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, null,
                        "REPLACE(genre, ' ', '') LIKE ?",
                        new String[]{genreName.replace(" ", "")}, null);

        // Check if the cursor is empty
        if ((genresCursor != null) && !genresCursor.moveToFirst()) {
            genresCursor.close();
            return songIds;
        }

        // Fill songIds
        if (genresCursor != null) {
            int songIdColumn = genresCursor.getColumnIndex("_id");
            do {
                songIds.add(genresCursor.getLong(songIdColumn));
            } while (genresCursor.moveToNext());
            genresCursor.close();
        }

        return songIds;
    }

    /**
     * Returns number of songs in all the categories passed in
     *
     * @param category the category to search for
     * @return the number of songs by category name that will be displayed
     */
    public static Map<Pair<String, Long>, Integer> tracksCountByCategory(String category, Set<Long> ids) {
        // Keys pair a category value with the row's _id; values are the count the provider returns
        // for that group.
        Map<Pair<String, Long>, Integer> counts = new HashMap<>();
        // A null category cannot form the URI or projection, so an empty map is returned.
        if (category == null) {
            return counts;
        }
        // The category is appended to the tracks URI and also used as a column name in the
        // projection.
        Uri uri = Uri.withAppendedPath(
                MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, category);
        String[] projection = {"_id", category};

        // With ids {3, 7} the selection becomes "tracks._id IN (3, 7)"; a null set means no filter
        // at all, so every track is counted.
        String idSelection = ids == null ? null
                : "tracks"
                .concat(".")
                .concat("_id")
                .concat(" IN (")
                .concat(
                        join(", ", new ArrayList<Long>(ids))
                )
                .concat(")");

        // No selection arguments are passed because the ids are written into the selection string.
        Cursor cursor = MDPlayerApplication.getInstance().getContentResolver()
                .query(uri, projection, idSelection, null, null);

        // A null cursor is logged and yields an empty map.
        if (cursor == null) {
            Logger.e(TAG, "tracksCountByCategory: Cursor is null!");
            return counts;
        }

        // The provider must return a column named after the category; without it the result is
        // empty.
        int categoryColumn = cursor.getColumnIndex(category);
        if (categoryColumn == -1) {
            Logger.e(TAG, "tracksCountByCategory: Category column is absent!");
            return counts;
        }
        // The count column is expected under the "count" alias from the provider's grouped query.
        int countColumn = cursor.getColumnIndex(COLUMN_NAME_COUNT);
        if (countColumn == -1) {
            Logger.e(TAG, "tracksCountByCategory: Count column is absent!");
            return counts;
        }
        // Check if the cursor is empty
        if (cursor.moveToFirst()) {
            do {
                String categoryName = cursor.getString(categoryColumn);
                // The _id index is looked up again on every row.
                long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                // Two rows with the same name and the same _id would overwrite each other, keeping
                // the later count.
                counts.put(new Pair<>(categoryName, rowId), cursor.getInt(countColumn));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return counts;
    }

    /**
     * Joins numbers with the separator: [3, 7, 9] with ", " gives "3, 7, 9", a single value gives
     * "3", and null or empty gives "".
     */
    private static String join(String separator, List<? extends Number> values) {
        if (values == null || values.size() < 1)
            return "";
        StringBuilder sb = new StringBuilder();
        // Stops one before the end so no separator trails the last value.
        for (int i = 0; i < values.size() - 1; i++) {
            sb.append(values.get(i));
            sb.append(separator);
        }
        sb.append(values.get(values.size() - 1));
        return sb.toString();
    }

    /**
     * Get max track order in trackListId
     *
     * @param trackListId track list id
     * @return max order of tracks in trackListId
     */
    private static int getMaxTrackOrderForTrackList(long trackListId) {
        // Find last playlist order
        Cursor playListsOrderCursor = MDPlayerApplication.getInstance().getContentResolver()
                .query(MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI, null,
                        "track_list_id = ?",
                        new String[]{String.valueOf(trackListId)},
                        "order_in_playlist DESC LIMIT 1");

        // Check if the cursor is empty
        if ((playListsOrderCursor != null) && !playListsOrderCursor.moveToFirst()) {
            playListsOrderCursor.close();
            return -1;
        }

        // Also returned when the cursor is null.
        int trackOrderInPlaylist = -1;

        if (playListsOrderCursor != null) {
            // The sort order "order_in_playlist DESC LIMIT 1" leaves only the row with the highest
            // order, so the first row holds the maximum.
            int orderColumn = playListsOrderCursor.getColumnIndex(
                    "order_in_playlist");
            trackOrderInPlaylist = playListsOrderCursor.getInt(orderColumn);
            playListsOrderCursor.close();
        }

        return trackOrderInPlaylist;
    }

    /*
     * Deletes specified items from database
     */
    public static void deleteTrackLists(Set<Long> selectedIds) {
        // An empty set returns without a batch; a null set throws NullPointerException.
        if (selectedIds.size() == 0) return;

        ArrayList<ContentProviderOperation> deletePlaylistsOperations = new ArrayList<>();
        for (Long selectedId : selectedIds) {
            // Each track list id becomes one delete matched on _id.
            deletePlaylistsOperations
                    .add(ContentProviderOperation
                            .newDelete(
                                    MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI)
                            .withSelection(
                                    "_id = ?",
                                    new String[]{String.valueOf(selectedId)})
                            .build());
        }

        try {
            // Observers are only notified when the batch succeeds; failures are logged and
            // swallowed.
            MDPlayerApplication.getInstance().getContentResolver()
                    .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", deletePlaylistsOperations);
            MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(TAG, e);
        }
    }

    /**
     * Deletes track lists whose data1 equals one of the given folder paths, without notifying
     * observers; null or empty input does nothing.
     */
    static void deleteTrackListsByPaths(List<String> pathsList) {
        if (pathsList == null || pathsList.size() == 0) return;

        ArrayList<ContentProviderOperation> deleteTrackListsOperations
                = new ArrayList<>();
        for (String path : pathsList) {
            deleteTrackListsOperations
                    .add(ContentProviderOperation.newDelete(
                            MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI)
                            .withSelection("data1 = ?",
                                    new String[]{path})
                            .build());
        }

        // Errors are only logged, so partial deletion is not reported to the caller.
        try {
            MDPlayerApplication.getInstance().getContentResolver()
                    .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", deleteTrackListsOperations);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(TAG, e);
        }

    }

    /**
     * Returns list of folders that should be scanned
     */
    public static HashSet<String> getSourceFolders() {
        // A null cursor gives an empty set; duplicate paths in the table collapse to one entry.
        HashSet<String> sourceStorageFolders = new HashSet<>();
        Cursor cursor = MDPlayerApplication.getInstance().getContentResolver()
                .query(MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI,
                        null, null, null, null);

        if (cursor != null) {
            int dataIndex = cursor
                    .getColumnIndex("path");
            while (cursor.moveToNext()) {
                sourceStorageFolders.add(cursor.getString(dataIndex));
            }
            cursor.close();
        }
        return sourceStorageFolders;
    }

    /**
     * Updates source folders list
     * Inserts paths in pathToAdd hashSet to the table
     * Deletes values in pathsToRemove from the table
     *
     * @param pathsToAdd    should be inserted to the table
     * @param pathsToRemove should be removed from the table
     */
    public static void updateSourceFolders(HashSet<String> pathsToAdd,
                                           HashSet<String> pathsToRemove) {
        // Holds both the inserts and the deletes, so all changes go to the provider in a single
        // batch.
        ArrayList<ContentProviderOperation> deleteSourceFoldersOperations =
                new ArrayList<>();

        // Add paths from hashSet
        if (pathsToAdd != null) {
            // Each path to add becomes an insert with only the path column set.
            for (String path : pathsToAdd) {
                ContentValues cv = new ContentValues();
                cv.put("path", path);
                deleteSourceFoldersOperations
                        .add(ContentProviderOperation.newInsert(
                                MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI)
                                .withValues(cv)
                                .build());
            }
        }

        // remove paths from hashset
        if (pathsToRemove != null) {
            // Deletes are queued after all inserts, so a path present in both sets is inserted and
            // then removed.
            for (String path : pathsToRemove) {
                deleteSourceFoldersOperations
                        .add(ContentProviderOperation.newDelete(
                                MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI)
                                .withSelection("path = ?",
                                        new String[]{path})
                                .build());
            }
        }

        Context context = MDPlayerApplication.getInstance();
        try {
            // With both sets null or empty the batch is empty, yet the finally block still starts
            // a scan.
            context.getContentResolver()
                    .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", deleteSourceFoldersOperations);
            MiscUtils.notifyUriChange(MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(TAG, e);
        } finally {
            // Scan should be launched in any case
            MusicGrabberService.startScan();
        }
    }

    /**
     * Deletes specified items from database
     */
    public static void deleteSourceFolders(HashSet<Long> selectedIds) {
        // If no identifiers were specified, then ignore input.
        if (selectedIds.size() == 0) return;
        // Create operations array
        ArrayList<ContentProviderOperation> deleteSourceFoldersOperations = new ArrayList<>();
        // Each id becomes one delete matched on _id within a single batch.
        for (Long selectedId : selectedIds) {
            deleteSourceFoldersOperations
                    .add(ContentProviderOperation.newDelete(
                            MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI)
                            .withSelection(
                                    "_id = ?",
                                    new String[]{String.valueOf(selectedId)}
                            ).build());
        }
        // Execute batch delete operations with appropriate exception handling
        Context context = MDPlayerApplication.getInstance();
        try {
            // Observers are notified only on success; the finally block starts a scan even after a
            // failure.
            context.getContentResolver()
                    .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", deleteSourceFoldersOperations);
            MiscUtils.notifyUriChange(MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(TAG, e);
        } finally {
            // Scan should be launched in any case
            MusicGrabberService.startScan();
        }
    }

    /**
     * Inserts a new folder track list to the database.
     *
     * @param name       of a folder track list stored in the database
     * @param folderPath folderPath
     */
    public static long insertFolderTrackList(String name, String folderPath) {
        // Inserts a FOLDER track list whose data1 column stores the folder path, and returns the
        // new id parsed from the returned URI.
        Context context = MDPlayerApplication.getInstance();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("type", TrackList.Type.FOLDER.ordinal());
        cv.put("data1", folderPath);

        Uri uri = context.getContentResolver()
                .insert(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, cv);
        // Observers of the track lists table are told before the id is returned.
        MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Finds a track list by its data1 value, matching any type and ignoring the excluded flag;
     * returns its _id, or -1 when none exists and createIfNotExist is false.
     */
    public static long getFolderTrackListId(String trackListDataName,
                                            String trackListName,
                                            boolean createIfNotExist) {

        long id = -1;
        String select_args[] = new String[]{trackListDataName};
        ContentResolver resolver = MDPlayerApplication.getInstance().getContentResolver();
        Cursor cursor = resolver.query(
                MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI,
                null,
                "data1 = ?",
                select_args,
                null
        );

        // Only the first matching row is used if several share the same data1.
        if (cursor != null && cursor.moveToFirst()){
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            cursor.close();
        } else if (createIfNotExist) {
            ContentValues cv = new ContentValues();
            cv.put("type", TrackList.Type.FOLDER.ordinal());
            cv.put("name", trackListName);
            cv.put("data1", trackListDataName);

            Uri uri = resolver.insert(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, cv);
            // Both the inserted row's URI and the track list data table are notified.
            MiscUtils.notifyUriChange(uri);
            MiscUtils.notifyUriChange(
                    MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI);
            id = Long.parseLong(uri.getLastPathSegment());
        }
        // Closes the cursor in the branches that did not close it above, such as an empty result.
        if (cursor != null && !cursor.isClosed()) cursor.close();
        return id;
    }

    /**
     * Looks up a track by its folder path and file name together; returns -1 when the cursor is
     * null or has no row, and the first _id otherwise.
     */
    public static long getTrackIdByPath(String filePath, String fileName) {
        long id = -1;
        String[] selectArgs = new String[]{filePath, fileName};

        Cursor trackCursor = MDPlayerApplication.getInstance().getContentResolver().query(
                MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI,
                null,
                "file_folder_path = ? AND file_name = ?",
                selectArgs,
                null
        );

        if (trackCursor != null && trackCursor.moveToFirst()) {
            id = trackCursor.getLong(trackCursor.getColumnIndex("_id"));
        }
        if (trackCursor != null) trackCursor.close();

        return id;
    }

    /**
     * Returns an open cursor over all tracks of a folder track list, excluded ones included; the
     * caller must close it, and it may be null.
     */
    static Cursor getTracksCursorFromFolderTrackList(long trackListId) {
        Uri tracksFromFolderUri =
                ContentUris.withAppendedId(
                        MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_FOLDERS,
                        trackListId);
        return MDPlayerApplication.getInstance().getContentResolver()
                .query(tracksFromFolderUri, null, null, null, null);
    }

    /**
     * Sets excluded to 1 on every track list whose data1 equals the given path, hiding it from
     * queries that filter on excluded = 0.
     */
    static void markFolderTrackListAsExcluded(String dataPath) {
        ContentValues cv = new ContentValues();
        cv.put("excluded", SQL_BOOL_TRUE);
        String[] selectArgs = new String[] { String.valueOf(dataPath) };

        Context context = MDPlayerApplication.getInstance();

        long updated = context.getContentResolver()
                .update(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI,
                        cv,
                        "data1 = ?",
                        selectArgs);
        // Observers are notified only if at least one row changed.
        if (updated > 0)
            MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
    }

    /**
     * Inserts the track built from metadata.getContentValues and returns the new id, or -1 for
     * null metadata.
     */
    public static long insertTrackMetadata(TrackMetadata metadata) {
        if (metadata == null) return -1;

        ContentValues cv = metadata.getContentValues();

        Uri uri = MDPlayerApplication.getInstance().getContentResolver()
                .insert(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, cv);
        // The tracks table is notified before the id is parsed from the returned URI.
        MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI);
        return Long.parseLong(uri.getLastPathSegment());
    }

    public static void forceUpdateTrackMetadata() {
        ContentValues cv = new ContentValues();
        // By setting last modified time to 0, we will make
        // the scanner think that the file was modified
        cv.put("last_modified", 0);
        Context context = MDPlayerApplication.getInstance();
        // With a null selection every track row is updated.
        long updated = context.getContentResolver()
                .update(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI,
                        cv, null, null);
        // A notification and rescan follow only if the table had rows to update.
        if (updated > 0) {
            MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI);
            MusicGrabberService.startScan();
        }
    }

    /**
     * Adds available storage folders that aren't source folders yet
     */
    public static void addToSourceFoldersIfNeeded() {
        // Each available storage folder missing from the source folders table is inserted on its
        // own, each insert sending its own notification; no scan is started here.
        final HashSet<String> storageDirs = StorageUtils.getAvailableStorageFolders();
        final HashSet<String> currentDirs = DatabaseUtils.getSourceFolders();
        for (String dir : storageDirs) {
            if (!currentDirs.contains(dir)) addToSourceFolder(dir);
        }
    }


    /**
     * Returns number of favorite songs
     */
    private static int getFavoritesCount() {
        // Binds "1" to is_favorite so only favorite tracks are counted.
        String select_args[] = new String[] { String.valueOf(SQL_BOOL_TRUE) };
        return getTracksCountBySelection(
                "is_favorite = ?", select_args);
    }

    /**
     * Return true if there are any favorite songs
     */
    public static boolean hasFavorites() {
        // True as soon as at least one track is marked favorite.
        return getFavoritesCount() > 0;
    }

    // Returns number of most played songs, capped at 100
    private static int getMostPlayedCount() {
        // Defines most played as being played at least 3 times
        final String mostPlayed = "number_of_playbacks"
                + " >= ?";

        // Tracks played three or more times count as most played.
        final String numberOfSongs = String.valueOf(3);

        String mostPlayedSongsCount[] = new String[] { numberOfSongs };
        // The count is capped: 250 matching tracks give 100, 40 give 40.
        return Math.min(getTracksCountBySelection(mostPlayed, mostPlayedSongsCount), 100);
    }

    /**
     * Return true if there are any most played songs
     */

    public static boolean hasMostPlayed() {
        // The cap does not affect this check, which only needs a count above zero.
        return getMostPlayedCount() > 0;
    }

    /**
     * Result holder pairing a success flag with the id of a created record.
     */
    public final static class OperationResultWithId {

        private final int id;
        private final boolean operationSucceed;

        /**
         * Failure results built here carry id 0.
         */
        public OperationResultWithId(boolean succeed){
            this(0,succeed);
        }

        public OperationResultWithId(int id, boolean succeed) {
            this.id = id;
            this.operationSucceed = succeed;
        }

        public int getId() {
            return id;
        }

        public boolean isOperationSucceed(){
            return operationSucceed;
        }
    }

    /**
     * Creates a CUSTOM track list and its track entries in one batch, returning the new list id on
     * success.
     */
    public static OperationResultWithId addPlaylistToDatabase(String trackListsName, long[] trackIds) {
        // An empty id array creates nothing and reports failure; a null array throws
        // NullPointerException.
        if (trackIds.length == 0) {
            return new OperationResultWithId(false);
        }

        ArrayList<ContentProviderOperation> addPlaylistOperations =
                new ArrayList<>();

        // Create a new playlist from current data
        ContentValues values = new ContentValues();
        values.put("name", trackListsName);
        values.put("type", TrackList.Type.CUSTOM.ordinal());
        // The track list insert is placed first so its result sits at index 0 of the batch
        // results.
        addPlaylistOperations
                .add(ContentProviderOperation.newInsert(
                        MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI).withValues(values)
                        .build());

        // Iterate through list and add track to playlist-track table
        for (int i = 0; i < trackIds.length; i++) {
            // Create content values
            ContentValues contentValues = new ContentValues();
            contentValues.put("track_id", trackIds[i]);
            // Orders start at 0 in the given array order, so [12, 5, 9] gets orders 0, 1 and 2.
            contentValues.put("order_in_playlist", i);
            // Add operation to batch
            addPlaylistOperations
                    .add(ContentProviderOperation
                            .newInsert(
                                    MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI)
                            // place insert result from previous operation
                            .withValueBackReference("track_list_id", 0)
                            .withValues(contentValues)
                            .build());
        }

        try {
            // The list insert is always present, so the batch is never empty here.
            if (addPlaylistOperations.size() > 0) {
                ContentProviderResult[] result = MDPlayerApplication.getInstance().getContentResolver()
                        .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", addPlaylistOperations);
                // The new list id is the last segment of the first result URI, parsed as an int.
                int id = Integer.parseInt(result[0].uri.getLastPathSegment());

                MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
                MiscUtils.notifyUriChange(
                        MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI);
                MiscUtils.notifyUriChange(
                        MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_TRACK_LIST);
                // The broadcast action is the string form of the track counts URI, sent in-process
                // with LocalBroadcastManager so receivers can refresh counts.
                Intent trackListsUpdated = new Intent(MusicLibraryProvider.TrackLists.SubEntry.CONTENT_URI_TRACK_LISTS_TRACKS_COUNT.toString());
                LocalBroadcastManager.getInstance(MDPlayerApplication.getInstance()).sendBroadcast(trackListsUpdated);
                return new OperationResultWithId(id, true);
            }
        } catch (Exception e){
            Logger.e(TAG, e);
        }

        return new OperationResultWithId(false);
    }

    /**
     * Appends tracks to an existing list and returns whether the batch ran, or false for an empty
     * array.
     */
    public static boolean addTracksToPlaylist(long trackListsId, long[] trackIds) {
        if (trackIds.length == 0) {
            return false;
        }

        // Max order plus one is the first free slot: a maximum of 4 makes the new tracks 5, 6 and
        // 7, and an empty list starts them at 0.
        long lastPlaylistOrder = getMaxTrackOrderForTrackList(trackListsId) + 1;
        ArrayList<ContentProviderOperation> addTracksToPlaylistOperations =
                new ArrayList<>();

        // Iterate through list and add tracks to playlists table
        for (int i = 0; i < trackIds.length; i++) {
            ContentValues values = new ContentValues();
            // playlist ID
            values.put("track_list_id", trackListsId);
            // track Id
            values.put("track_id", trackIds[i]);
            // order in playlist
            values.put("order_in_playlist",
                    i + lastPlaylistOrder);
            // Each insert sets the list id directly, since the list already exists.
            addTracksToPlaylistOperations
                    .add(ContentProviderOperation
                            .newInsert(
                                    MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI)
                            .withValues(values)
                            .build());
        }

        try {
            if (addTracksToPlaylistOperations.size() > 0) {
                MDPlayerApplication.getInstance().getContentResolver()
                        .applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", addTracksToPlaylistOperations);

                // Notifies the track lists table, the data table and the tracks URI of this one
                // list, found by appending its id.
                MiscUtils.notifyUriChange(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI);
                MiscUtils.notifyUriChange(
                        MusicLibraryProvider.TrackListsData.TrackListsDataEntry.CONTENT_URI);
                MiscUtils.notifyUriChange(
                        ContentUris.withAppendedId(
                                MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_TRACK_LIST,
                                trackListsId)
                );

                // Sends the same in-process broadcast as addPlaylistToDatabase so track counts
                // refresh.
                Intent trackListsUpdated = new Intent(MusicLibraryProvider.TrackLists.SubEntry.CONTENT_URI_TRACK_LISTS_TRACKS_COUNT.toString());
                LocalBroadcastManager.getInstance(MDPlayerApplication.getInstance()).sendBroadcast(trackListsUpdated);

                return true;
            }
        } catch (Exception e){
            Logger.e(TAG, e);
        }

        return false;
    }

    /**
     * Qualifies a column with its table, e.g. ("tracks", "_id") gives "tracks._id".
     */
    public static String composeColumnName(String tableName, String columnName) {
        return tableName + "." + columnName;
    }

    /**
     * Inlines the value unquoted, e.g. ("type", "2") gives "type = 2 ".
     */
    public static String composeSelectionPart(String columnName, String value) {
        return columnName + " = " + value + " ";
    }

    /**
     * Leaves a placeholder, e.g. "tracks._id" gives "tracks._id = ? ", for binding through
     * selection arguments.
     */
    public static String composeSelectionPart(String columnName) {
        return columnName + " = ? ";
    }

    private static int getTracksCountBySelection(String selector, String[] args) {
        // The single projected column is aliased "count" so it can be found by name below.
        String[] projection = new String[] { "COUNT(*) AS " + COLUMN_NAME_COUNT };
        final Cursor cursor = MDPlayerApplication.getInstance()
                .getContentResolver()
                .query(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, projection, selector, args, null);

        // A null cursor reports a count of 0.
        if (cursor == null) return 0;

        int column = cursor.getColumnIndex(COLUMN_NAME_COUNT);
        int result = 0;
        // An empty cursor or a missing count column also leaves the result at 0.
        if (cursor.moveToFirst() && column != -1) {
            result = cursor.getInt(column);
        }

        cursor.close();
        return result;
    }

}
