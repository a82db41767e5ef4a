/*
 * Provides the app's music library as a ContentProvider over one SQLite database that holds
 * tracks, track lists, list membership, source folders, hidden folders and search history. Each
 * call runs its URI through URI_MATCHER and switches on the code. Table and row URIs map straight
 * to SQLiteDatabase reads and writes. Derived URIs are read-only and build grouped or joined SQL,
 * and most of them keep only rows whose excluded column matches an appended "0" argument. The
 * count views put an average row in front of the grouped rows with a MergeCursor, and thumbnail
 * URIs return a cursor whose _data column names a cached artwork file that openFile then opens.
 * All methods share the database opened in onCreate, and track list types are stored as
 * TrackList.Type ordinals.
 */
package biz.valnonix.mdplayer.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.database.MusicLibraryProvider.SearchHistory.SearchHistoryEntry;
import biz.valnonix.mdplayer.database.MusicLibraryProvider.Tracks.TracksEntry;
import biz.valnonix.mdplayer.models.TrackList;

import java.io.FileNotFoundException;
import java.util.HashMap;

/**
 * Every query, insert, update and delete goes through mMusicLibraryDB. The nested classes only
 * hold the table names, column names, paths and URIs that callers and the queries here share.
 */
public class MusicLibraryProvider extends ContentProvider {

    /**
     * Shared by every pattern the matcher accepts and every CONTENT_URI below. It must equal the
     * authority the provider is registered under, or the content resolver will not route requests
     * to this class.
     */
    public static final String AUTHORITY = "biz.valnonix.mdplayer.provider.MusicLibrary";
    static final String DB_NAME = "music_library";
    static final int DB_VERSION = 2;
    private static final String CONTENT_BASE_URI = "content://" + AUTHORITY;
    // used for the UriMatcher
    private static final int TRACKS = 100;
    /**
     * Codes in the 100s address a whole table or one row of it. Each _ID code pairs with a pattern
     * ending in /#, so ContentUris.parseId can read the row id from the last segment.
     */
    private static final int TRACKS_ID = 101;
    private static final int TRACK_LISTS = 102;
    private static final int TRACK_LISTS_ID = 103;
    private static final int TRACK_LISTS_DATA = 104;
    private static final int TRACK_LISTS_DATA_ID = 105;
    private static final int SOURCE_FOLDERS = 106;
    private static final int SOURCE_FOLDERS_ID = 107;
    private static final int HIDDEN_FOLDERS = 108;
    private static final int HIDDEN_FOLDERS_ID = 109;
    private static final int SEARCH_HISTORY = 110;
    private static final int SEARCH_HISTORY_ID = 111;

    /**
     * Codes 200 to 202 return one row per group with a count column instead of table rows. insert,
     * update, delete and getType have no case for them and throw.
     */
    private static final int FOLDERS_WITH_TRACKS_COUNT = 200;
    private static final int GENRES_WITH_TRACKS_COUNT = 201;
    private static final int ARTISTS_WITH_TRACKS_COUNT = 202;

    /**
     * Codes 300 to 307 and 400 are read-only views built by the private query helpers.
     * TRACKS_FROM_TRACK_LIST and TRACKS_FROM_FOLDERS_ID take a track list id as the last path
     * segment.
     */
    private static final int TRACKS_ARTISTS = 300;
    private static final int TRACKS_GENRES = 301;
    private static final int TRACKS_FROM_TRACK_LIST = 302;
    private static final int TRACKS_FROM_FOLDERS = 303;
    private static final int TRACKS_FROM_FOLDERS_ID = 304;
    private static final int TRACK_LISTS_TRACKS_COUNT = 305;
    private static final int TRACKS_ARTISTS_WITH_COUNT = 306;
    private static final int TRACKS_GENRES_WITH_COUNT = 307;
    private static final int TRACK_LISTS_CUSTOM_NOT_EMPTY = 400;

    /**
     * Thumbnail codes take a track id or a track list id. Their cursors carry a _data path, which
     * openFile reads to serve the cached image file.
     */
    private static final int THUMBNAIL_TRACK = 500;
    private static final int THUMBNAIL_ALBUM = 501;

    /**
     * MIME prefixes. Each table's CONTENT_TYPE and CONTENT_ITEM_TYPE appends its CONTENT_URI and
     * table name to one of these.
     */
    private static final String VENDOR_DIR = "vnd.android.cursor.dir/";
    private static final String VENDOR_ITEM = "vnd.android.cursor.item/";
    // prepare the UriMatcher
    private static final UriMatcher URI_MATCHER;

    static {
        // With NO_MATCH, match() returns -1 for unknown URIs, and every switch here sends that to
        // a default branch that throws UnsupportedOperationException. The paths begin with a
        // slash, which addURI accepts from API 18 on.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_TRACKS, TRACKS);
        // '#' matches only a numeric segment, so /tracks/genres, /tracks/artists and the other
        // word paths reach their own codes rather than TRACKS_ID.
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_TRACKS + "/#", TRACKS_ID);
        URI_MATCHER.addURI(AUTHORITY, TrackLists.PATH_TRACK_LISTS, TRACK_LISTS);
        URI_MATCHER.addURI(AUTHORITY, TrackLists.PATH_TRACK_LISTS + "/#",
                TRACK_LISTS_ID);
        URI_MATCHER.addURI(AUTHORITY, TrackListsData.PATH_TRACK_LISTS_DATA,
                TRACK_LISTS_DATA);
        URI_MATCHER.addURI(AUTHORITY, TrackListsData.PATH_TRACK_LISTS_DATA
                + "/#", TRACK_LISTS_DATA_ID);
        URI_MATCHER.addURI(AUTHORITY, SourceFolders.PATH_SOURCE_FOLDERS,
                SOURCE_FOLDERS);
        URI_MATCHER.addURI(AUTHORITY, SourceFolders.PATH_SOURCE_FOLDERS + "/#",
                SOURCE_FOLDERS_ID);
        URI_MATCHER.addURI(AUTHORITY, HiddenFolders.PATH_HIDDEN_FOLDERS,
                HIDDEN_FOLDERS);
        URI_MATCHER.addURI(AUTHORITY, HiddenFolders.PATH_HIDDEN_FOLDERS + "/#",
                HIDDEN_FOLDERS_ID);
        URI_MATCHER.addURI(AUTHORITY, SearchHistory.PATH_SEARCH_HISTORY,
                SEARCH_HISTORY);
        URI_MATCHER.addURI(AUTHORITY, SearchHistory.PATH_SEARCH_HISTORY + "/#",
                SEARCH_HISTORY_ID);
        URI_MATCHER
                .addURI(AUTHORITY, Tracks.PATH_FOLDERS_WITH_TRACKS_COUNT,
                        FOLDERS_WITH_TRACKS_COUNT);
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_GENRES_WITH_TRACKS_COUNT,
                GENRES_WITH_TRACKS_COUNT);
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_ARTISTS_WITH_TRACKS_COUNT,
                ARTISTS_WITH_TRACKS_COUNT);
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_TRACKS_ARTISTS,
                TRACKS_ARTISTS);
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_TRACKS_GENRES, TRACKS_GENRES);
        // The list id is the last segment, which queryTracksFromTrackLists reads with
        // getLastPathSegment.
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_TRACKS_FROM_TRACK_LIST
                + "/#", TRACKS_FROM_TRACK_LIST);
        // With and without an id, /tracks/folder goes to different handlers. The id form joins
        // through a track list, while the bare form queries the tracks table directly.
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_TRACKS_FROM_FOLDERS + "/#", TRACKS_FROM_FOLDERS_ID);
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_TRACKS_FROM_FOLDERS, TRACKS_FROM_FOLDERS);
        URI_MATCHER.addURI(AUTHORITY, TrackLists.PATH_TRACK_LISTS_TRACKS_COUNT, TRACK_LISTS_TRACKS_COUNT);
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_TRACKS_ARTISTS_WITH_COUNT,
                TRACKS_ARTISTS_WITH_COUNT);
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_TRACKS_GENRES_WITH_COUNT,
                TRACKS_GENRES_WITH_COUNT);
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_TRACK_LISTS_CUSTOM_NOT_EMPTY,
                TRACK_LISTS_CUSTOM_NOT_EMPTY);

        // The appended number is a track id for THUMBNAIL_TRACK and a track list id for
        // THUMBNAIL_ALBUM.
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_THUMBNAIL_TRACK + "/#", THUMBNAIL_TRACK);
        URI_MATCHER.addURI(AUTHORITY, Tracks.PATH_THUMBNAIL_ALBUM + "/#", THUMBNAIL_ALBUM);

    }

    /**
     * Opened in onCreate and used by every operation in this class; nothing here reassigns it
     * afterwards.
     */
    private SQLiteDatabase mMusicLibraryDB;

    @Override
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        mMusicLibraryDB = dbHelper.getWritableDatabase();
        // VACUUM rebuilds the whole database file on every provider start, so start-up time grows
        // with the database size. SQLite refuses to run it inside a transaction.
        mMusicLibraryDB.execSQL("VACUUM");
        // Foreign key enforcement is a per-connection SQLite setting that is off by default. It
        // has to be switched on after each open for constraints declared in the schema to apply to
        // the writes below.
        mMusicLibraryDB.execSQL("PRAGMA foreign_keys=ON;");
        return mMusicLibraryDB != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        // The matched code picks one of three kinds of read: a direct table query, a helper that
        // adds the excluded filter and builds grouped or joined SQL, or a thumbnail lookup that
        // returns an in-memory cursor.
        switch (URI_MATCHER.match(uri)) {

            case TRACK_LISTS:
                cursor = mMusicLibraryDB.query(TrackLists.TrackListsEntry
                                .TABLE_NAME, projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;

            case TRACK_LISTS_ID:
                // parseId reads the trailing numeric segment. For id URIs the caller's selection
                // and selectionArgs are ignored, and only the id is bound.
                long id = ContentUris.parseId(uri);
                String idEquals = BaseColumns._ID + " = ?";
                cursor = mMusicLibraryDB.query(TrackLists.TrackListsEntry
                                .TABLE_NAME, projection, idEquals, new
                                        String[]{
                                        String.valueOf
                                                (id)
                                }, null, null, sortOrder);
                break;

            case TRACK_LISTS_DATA:
                cursor = mMusicLibraryDB
                        .query(TrackListsData.TrackListsDataEntry.TABLE_NAME,
                                projection, selection, selectionArgs, null,
                                null, sortOrder);
                break;

            case TRACK_LISTS_DATA_ID:
                // idEquals was declared in the TRACK_LISTS_ID case. Java switch cases share one
                // scope, so the later cases only reassign it.
                idEquals = BaseColumns._ID + " = ?";
                cursor = mMusicLibraryDB.query(TrackListsData
                                .TrackListsDataEntry.TABLE_NAME, projection,
                        idEquals, new String[]{
                        String.valueOf(ContentUris.parseId(uri))
                }, null, null, sortOrder);
                break;

            case SOURCE_FOLDERS:
                cursor = mMusicLibraryDB
                        .query(SourceFolders.SourceFoldersEntry.TABLE_NAME,
                                projection, selection, selectionArgs, null,
                                null, sortOrder);
                break;

            case SOURCE_FOLDERS_ID:
                idEquals = BaseColumns._ID + " = ?";
                cursor = mMusicLibraryDB.query(SourceFolders
                                .SourceFoldersEntry.TABLE_NAME, projection,
                        idEquals, new String[]{
                        String.valueOf(ContentUris.parseId(uri))
                }, null, null, sortOrder);
                break;

            case HIDDEN_FOLDERS:
                cursor = mMusicLibraryDB
                        .query(HiddenFolders.HiddenFoldersEntry.TABLE_NAME,
                                projection, selection, selectionArgs, null,
                                null, sortOrder);
                break;

            case HIDDEN_FOLDERS_ID:
                idEquals = BaseColumns._ID + " = ?";
                cursor = mMusicLibraryDB.query(HiddenFolders
                                .HiddenFoldersEntry.TABLE_NAME,
                        projection, idEquals,
                        new String[]{String.valueOf(ContentUris.parseId(uri))
                        }, null, null, sortOrder);
                break;

            case SEARCH_HISTORY:
                cursor = mMusicLibraryDB
                        .query(SearchHistoryEntry.TABLE_NAME,
                                projection, selection, selectionArgs, null,
                                null, sortOrder);
                break;

            case SEARCH_HISTORY_ID:
                idEquals = BaseColumns._ID + " = ?";
                cursor = mMusicLibraryDB.query(SearchHistoryEntry.TABLE_NAME,
                        projection, idEquals,
                        new String[]{String.valueOf(ContentUris.parseId(uri))
                        }, null, null, sortOrder);
                break;


            case TRACKS:
                // Adds the rule that excluded tracks stay hidden. For example, selection "artist =
                // ?" with args ["A"] becomes "(artist = ?)  AND " plus the excluded condition,
                // with args ["A", "0"].
                cursor = mMusicLibraryDB.query(TracksEntry.TABLE_NAME,
                        projection, appendTracksSelectionWithExcluded(selection), appendSelectionArgumentsForNotExcluded(selectionArgs), null, null, sortOrder);
                break;

            case TRACKS_FROM_TRACK_LIST:
                cursor = queryTracksFromTrackLists(uri, selection, selectionArgs, sortOrder);
                break;

            case TRACKS_FROM_FOLDERS_ID:
                cursor = queryTracksFromFolder(uri, selection, selectionArgs, sortOrder);
                break;

            case TRACKS_FROM_FOLDERS:
                // Unlike TRACKS, this route passes the caller's selection through with no excluded
                // filter.
                cursor = queryTable(TracksEntry.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
                break;

            case TRACKS_ID:
                // A single track is returned by id even when its excluded column is set, because
                // no excluded condition is added here.
                idEquals = BaseColumns._ID + " = ?";
                cursor = mMusicLibraryDB.query(TracksEntry
                                .TABLE_NAME, projection, idEquals, new
                                        String[]{
                                        String.valueOf
                                                (ContentUris.parseId(uri))
                                }, null, null, sortOrder
                );
                break;

            case FOLDERS_WITH_TRACKS_COUNT:
                // Every helper from here through TRACKS_ARTISTS_WITH_COUNT adds the tracks
                // excluded condition itself, so callers pass only their own selection and
                // arguments.
                cursor = queryFoldersWithTracksCount(selection, selectionArgs, sortOrder);
                break;
            case GENRES_WITH_TRACKS_COUNT:
                // Genres and artists here are grouped on the raw column value, so "Rock" and
                // "rock" count separately. TRACKS_GENRES, by contrast, folds case and removes
                // spaces.
                cursor = queryCategoryWithTracksCount(
                        TracksEntry.COLUMN_GENRE, selection, selectionArgs, sortOrder
                );
                break;
            case ARTISTS_WITH_TRACKS_COUNT:
                cursor = queryCategoryWithTracksCount(
                        TracksEntry.COLUMN_ARTIST, selection, selectionArgs, sortOrder
                );
                break;
            case TRACKS_ARTISTS:
                cursor = queryArtists(selection, selectionArgs, sortOrder);
                break;
            case TRACKS_GENRES:
                cursor = queryGenres(selection, selectionArgs, sortOrder);
                break;
            case TRACKS_GENRES_WITH_COUNT:
                // The _WITH_COUNT routes return a MergeCursor whose first row holds the average
                // group count, followed by the groups themselves.
                cursor = queryGenresWithCount(selection, selectionArgs, sortOrder);
                break;
            case TRACKS_ARTISTS_WITH_COUNT:
                cursor = queryArtistsWithCount(selection, selectionArgs, sortOrder);
                break;
            case TRACK_LISTS_TRACKS_COUNT:
                // Only sortOrder is used; projection, selection and selectionArgs are dropped for
                // this route.
                cursor = queryTracksCountFromTrackLists(sortOrder);
                break;
            case TRACK_LISTS_CUSTOM_NOT_EMPTY:
                cursor = queryTracksListsCustomNotEmpty(selection, selectionArgs, sortOrder);
                break;
            case THUMBNAIL_TRACK:
                // Thumbnail lookups return zero rows or one. They return zero when the thumbnail
                // cache manager gives back no artwork data.
                cursor = queryThumbnailTrack(uri);
                break;
            case THUMBNAIL_ALBUM:
                cursor = queryThumbnailTrackList(uri);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri " + uri);

        }

        // Registers the cursor for change notifications on the requested URI. Observers hear about
        // changes only when something calls notifyChange on a matching URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }


    @Override
    public String getType(Uri uri) {
        // Only table and table-row URIs have a MIME type. The derived count, view and thumbnail
        // URIs fall to the default branch and throw.
        String type = null;
        switch (URI_MATCHER.match(uri)) {
            case TRACK_LISTS:
                type = TrackLists.TrackListsEntry.CONTENT_TYPE;
                break;
            case TRACK_LISTS_ID:
                type = TrackLists.TrackListsEntry.CONTENT_ITEM_TYPE;
                break;
            case TRACK_LISTS_DATA:
                type = TrackListsData.TrackListsDataEntry.CONTENT_TYPE;
                break;
            case TRACK_LISTS_DATA_ID:
                type = TrackListsData.TrackListsDataEntry.CONTENT_ITEM_TYPE;
                break;
            case SOURCE_FOLDERS:
                type = SourceFolders.SourceFoldersEntry.CONTENT_TYPE;
                break;
            case SOURCE_FOLDERS_ID:
                type = SourceFolders.SourceFoldersEntry.CONTENT_ITEM_TYPE;
                break;
            case HIDDEN_FOLDERS:
                type = HiddenFolders.HiddenFoldersEntry.CONTENT_TYPE;
                break;
            case HIDDEN_FOLDERS_ID:
                type = HiddenFolders.HiddenFoldersEntry.CONTENT_ITEM_TYPE;
                break;
            case SEARCH_HISTORY:
                type = SearchHistoryEntry.CONTENT_TYPE;
                break;
            case SEARCH_HISTORY_ID:
                type = SearchHistoryEntry.CONTENT_ITEM_TYPE;
                break;
            case TRACKS:
                type = TracksEntry.CONTENT_TYPE;
                break;
            case TRACKS_ID:
                type = TracksEntry.CONTENT_ITEM_TYPE;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri " + uri);
        }
        return type;
    }

    /**
     * A plain single-table read through a query builder with no projection map, so any projection
     * the caller names is passed on unchanged.
     */
    private Cursor queryTable(String tableName, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables(tableName);
        return sqLiteQueryBuilder.query(mMusicLibraryDB, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns track lists that are either not custom, or custom with at least one membership row,
     * leaving out excluded lists. A custom list with no rows in track_lists_data fails both sides
     * of the OR, while a custom list whose tracks are all excluded still passes, because the
     * subquery counts membership rows only.
     */
    private Cursor queryTracksListsCustomNotEmpty(String selection, String[] selectionArgs, String sortOrder) {
        StringBuilder query = new StringBuilder();

        // The excluded condition here names the track_lists column, matching the FROM clause
        // below. Its "0" argument is appended last, and the selection becomes the last clause, so
        // placeholders and arguments line up.
        selection = appendTrackListsSelectionWithExcluded(selection);
        selectionArgs = appendSelectionArgumentsForNotExcluded(selectionArgs);

        query.append("SELECT ");
        query.append("*");
        query.append(" FROM ");
        query.append(TrackLists.TrackListsEntry.TABLE_NAME);

        query.append(" WHERE ");
        query.append("(");
        query.append(buildCustomTrackListHasTracksSubQuery());
        query.append(" OR ");
        // Type is stored as the enum ordinal, so the comparison uses CUSTOM.ordinal(). Reordering
        // TrackList.Type would change which stored rows match.
        query.append("(").append(TrackLists.TrackListsEntry.COLUMN_TYPE).append("!=").append(TrackList.Type.CUSTOM.ordinal()).append(")");
        query.append(")");

        // selection cannot be null at this point, since the excluded condition was just appended.
        // The AND clause therefore always carries at least that condition.
        if (selection != null) {
            query.append(" AND ");
            query.append("(").append(selection).append(")");
        }

        if (sortOrder != null) {
            query.append(" ORDER BY ");
            query.append(sortOrder);
        }

        // rawQuery binds selectionArgs in placeholder order. The WHERE text built above adds no
        // placeholders before the caller's selection, so the arguments need no shifting.
        return mMusicLibraryDB.rawQuery(query.toString(), selectionArgs);
    }

    /**
     * Builds a correlated subquery that, for each outer track_lists row, counts the
     * track_lists_data rows whose track_list_id equals that row's _id. It is only valid inside a
     * query whose FROM names track_lists.
     */
    private String buildCustomTrackListHasTracksSubQuery() {
        StringBuilder subQuery = new StringBuilder();

        subQuery.append("(");
        subQuery.append("SELECT ");
        subQuery.append("COUNT(*)");
        subQuery.append(" FROM ");
        subQuery.append(TrackListsData.TrackListsDataEntry.TABLE_NAME);
        subQuery.append(" WHERE ");
        subQuery.append(TrackListsData.TrackListsDataEntry.TABLE_NAME);
        subQuery.append(".");
        subQuery.append(TrackListsData.TrackListsDataEntry.COLUMN_TRACK_LIST_ID);
        subQuery.append("=");
        subQuery.append(TrackLists.TrackListsEntry.TABLE_NAME);
        subQuery.append(".");
        subQuery.append(TrackLists.TrackListsEntry._ID);
        subQuery.append(")");

        subQuery.append(" > 0");

        return subQuery.toString();
    }

    /**
     * Returns one row per genre after removing spaces and folding case, so "Hip Hop", "hip hop"
     * and "HipHop" form one group. The _id and genre shown come from one row of each group, since
     * SQLite fills the non-aggregated columns of a grouped query from a row in the group.
     */
    private Cursor queryGenres(String selection, String[] selectionArgs, String sortOrder) {
        selection = appendTracksSelectionWithExcluded(selection);
        selectionArgs = appendSelectionArgumentsForNotExcluded(selectionArgs);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TracksEntry.TABLE_NAME);

        // With a projection map and a null projection, the builder selects the map's values, here
        // _id and genre.
        HashMap<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put(BaseColumns._ID, BaseColumns._ID);
        projectionMap.put(TracksEntry.COLUMN_GENRE, TracksEntry.COLUMN_GENRE);

        queryBuilder.setProjectionMap(projectionMap);

        // The where text goes into the builder, while selectionArgs are passed to rawQuery below
        // in the same order.
        applySelection(queryBuilder, selection, selectionArgs);

        // A NULL genre gives a NULL key, so all tracks without a genre form one group.
        String groupBy = "LOWER(REPLACE(" + TracksEntry.COLUMN_GENRE + ",' ', ''))";

        String sqlQuery = queryBuilder.buildQuery(null, null, groupBy, null, sortOrder, null);

        return mMusicLibraryDB.rawQuery(sqlQuery, selectionArgs);
    }

    /**
     * Uses the same grouping as queryGenres, adds a count per group, and puts a leading row with
     * the mean group size in front.
     */
    private Cursor queryGenresWithCount(String selection, String[] selectionArgs, String sortOrder) {
        selection = appendTracksSelectionWithExcluded(selection);
        selectionArgs = appendSelectionArgumentsForNotExcluded(selectionArgs);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TracksEntry.TABLE_NAME);

        HashMap<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put(BaseColumns._ID, BaseColumns._ID);
        projectionMap.put(TracksEntry.COLUMN_GENRE, TracksEntry.COLUMN_GENRE);
        // COUNT of the column skips NULLs, so the group of tracks with no genre reports count 0.
        projectionMap.put("COUNT(" + TracksEntry.COLUMN_GENRE + ") as count", "COUNT(" + TracksEntry.COLUMN_GENRE + ") as count");

        queryBuilder.setProjectionMap(projectionMap);

        applySelection(queryBuilder, selection, selectionArgs);

        String groupBy = "LOWER(REPLACE(" + TracksEntry.COLUMN_GENRE + ",' ', ''))";
        String sqlQuery = queryBuilder.buildQuery(null, null, groupBy, null, sortOrder, null);

        // Wraps the grouped query to average its count column. For example, groups with counts 4,
        // 2 and 3 give avg_count 3.0, and the _id in that row comes from one of the grouped rows.
        String query = "SELECT _id, AVG(count) AS avg_count FROM (" + sqlQuery + ")";

        // Both queries hold the same placeholders in the same order, so one argument array serves
        // both.
        Cursor averageCursor = mMusicLibraryDB.rawQuery(query, selectionArgs);
        Cursor rowsCursor = mMusicLibraryDB.rawQuery(sqlQuery, selectionArgs);
        // The average row comes first, and readers skip position 0 to reach the groups. That first
        // row has only the _id and avg_count columns.
        return new MergeCursor(new Cursor[]{averageCursor, rowsCursor});
    }

    /**
     * The artist counterpart of queryGenres, applying the same space-removing, lowercase group key
     * to the artist column.
     */
    private Cursor queryArtists(String selection, String[] selectionArgs, String sortOrder) {
        selection = appendTracksSelectionWithExcluded(selection);
        selectionArgs = appendSelectionArgumentsForNotExcluded(selectionArgs);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TracksEntry.TABLE_NAME);

        HashMap<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put(BaseColumns._ID, BaseColumns._ID);
        projectionMap.put(TracksEntry.COLUMN_ARTIST, TracksEntry.COLUMN_ARTIST);
        queryBuilder.setProjectionMap(projectionMap);

        applySelection(queryBuilder, selection, selectionArgs);

        String groupBy = "LOWER(REPLACE(" + TracksEntry.COLUMN_ARTIST + ",' ', ''))";
        String sqlQuery = queryBuilder.buildQuery(null, null, groupBy, null, sortOrder, null);

        return mMusicLibraryDB.rawQuery(sqlQuery, selectionArgs);
    }

    /**
     * The artist counterpart of queryGenresWithCount. The first cursor row holds avg_count over
     * the artist groups, and any NULL-artist group enters that average with count 0.
     */
    private Cursor queryArtistsWithCount(String selection, String[] selectionArgs, String sortOrder) {
        selection = appendTracksSelectionWithExcluded(selection);
        selectionArgs = appendSelectionArgumentsForNotExcluded(selectionArgs);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TracksEntry.TABLE_NAME);

        HashMap<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put(BaseColumns._ID, BaseColumns._ID);
        projectionMap.put(TracksEntry.COLUMN_ARTIST, TracksEntry.COLUMN_ARTIST);
        projectionMap.put("COUNT(" + TracksEntry.COLUMN_ARTIST + ") as count", "COUNT(" + TracksEntry.COLUMN_ARTIST + ") as count");

        queryBuilder.setProjectionMap(projectionMap);

        applySelection(queryBuilder, selection, selectionArgs);

        String groupBy = "LOWER(REPLACE(" + TracksEntry.COLUMN_ARTIST + ",' ', ''))";
        String sqlQuery = queryBuilder.buildQuery(null, null, groupBy, null, sortOrder, null);

        String query = "SELECT _id, AVG(count) AS avg_count FROM (" + sqlQuery + ")";
        Cursor averageCursor = mMusicLibraryDB.rawQuery(query, selectionArgs);
        Cursor rowsCursor = mMusicLibraryDB.rawQuery(sqlQuery, selectionArgs);
        return new MergeCursor(new Cursor[]{averageCursor, rowsCursor});
    }

    /**
     * Counts non-excluded tracks per folder, but only for folders that have a track list row whose
     * data1 equals the folder path. The join leaves out folders with no such list.
     */
    private Cursor queryFoldersWithTracksCount(String selection, String[] selectionArgs, String sortOrder) {
        selection = appendTracksSelectionWithExcluded(selection);
        selectionArgs = appendSelectionArgumentsForNotExcluded(selectionArgs);

        final String query = getFoldersWithTracksCountQuery(selection, sortOrder);
        return mMusicLibraryDB.rawQuery(query, selectionArgs);
    }

    /**
     * The join is written in the WHERE clause as a comma join, so the caller's selection is ANDed
     * after the join condition. It needs no extra parentheses, because
     * appendTracksSelectionWithExcluded has already wrapped the caller's part.
     */
    private String getFoldersWithTracksCountQuery(String selection, String sortOrder) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");
        // Columns are qualified by table because both tables have _id and excluded columns. The
        // aliases give the cursor plain column names.
        query.append(TrackLists.TrackListsEntry.TABLE_NAME).append('.').append(BaseColumns._ID)
                .append(" AS ").append(BaseColumns._ID).append(',');
        query.append(TrackLists.TrackListsEntry.TABLE_NAME).append('.').append(TrackLists.TrackListsEntry.COLUMN_NAME)
                .append(" AS ").append(TrackLists.TrackListsEntry.COLUMN_NAME).append(',');
        query.append(TracksEntry.TABLE_NAME).append('.').append(TracksEntry.COLUMN_FILE_FOLDER_PATH)
                .append(" AS ").append(TracksEntry.COLUMN_FILE_FOLDER_PATH).append(',');
        // count is the number of joined rows in the folder group. For example, a list row with
        // data1 "/music/a" and three non-excluded tracks in "/music/a" yield one row with count 3.
        query.append("COUNT(*)").append(" AS ").append("count");

        query.append(" FROM ");
        query.append(TracksEntry.TABLE_NAME).append(',').append(TrackLists.TrackListsEntry.TABLE_NAME);
        query.append(" WHERE ");
        query.append(TrackLists.TrackListsEntry.TABLE_NAME).append('.').append(TrackLists.TrackListsEntry.COLUMN_DATA_1).append("=")
                .append(TracksEntry.TABLE_NAME).append('.').append(TracksEntry.COLUMN_FILE_FOLDER_PATH);
        if (selection != null) {
            query.append(" AND ");
            query.append(selection);
        }

        // Grouping by the folder path gives one row per path; _id and name come from a list row in
        // that group.
        query.append(" GROUP BY ");
        query.append(TracksEntry.COLUMN_FILE_FOLDER_PATH);
        if (sortOrder != null) {
            query.append(" ORDER BY ");
            query.append(sortOrder);
        }

        return query.toString();
    }

    /**
     * Groups the tracks table by the given column as stored, with no case or space folding, and
     * returns _id, the column and a COUNT(*) for each value. Unlike the _WITH_COUNT helpers, it
     * adds no average row.
     */
    private Cursor queryCategoryWithTracksCount(String categoryColumn, String selection,
                                                String[] selectionArgs, String sortOrder) {

        selection = appendTracksSelectionWithExcluded(selection);
        selectionArgs = appendSelectionArgumentsForNotExcluded(selectionArgs);

        String countAs = "count";
        // COUNT(*) counts rows, so tracks with NULL in the column form one group with their real
        // count.
        String[] projection = new String[]{BaseColumns._ID, categoryColumn,
                "COUNT(*) AS ".concat(countAs)};
        return mMusicLibraryDB.query(TracksEntry.TABLE_NAME, projection, selection,
                selectionArgs, categoryColumn, null, sortOrder);
    }


    /**
     * Returns the non-excluded tracks of one track list by joining through track_lists_data. Each
     * row carries its order_in_playlist, so callers can sort by position in the list.
     */
    private Cursor queryTracksFromTrackLists(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        selection = appendTracksSelectionWithExcluded(selection);
        selectionArgs = appendSelectionArgumentsForNotExcluded(selectionArgs);

        // The matcher pattern ends in /#, so the last segment is a numeric list id.
        String listId = uri.getLastPathSegment();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        HashMap<String, String> projectionMap = new HashMap<>();
        // Mapping tracks.* keeps only track columns from the three-table join. _id is mapped to
        // tracks._id, so an _id sort or selection refers to the track rather than the list or the
        // membership row.
        projectionMap.put(DatabaseUtils.composeColumnName(TracksEntry.TABLE_NAME, "*"),
                DatabaseUtils.composeColumnName(TracksEntry.TABLE_NAME, "*"));
        projectionMap.put(BaseColumns._ID, DatabaseUtils.composeColumnName(TracksEntry.TABLE_NAME, BaseColumns._ID));
        queryBuilder.setProjectionMap(projectionMap);

        // query() calls this helper only for TRACKS_FROM_TRACK_LIST, so this branch runs on each
        // call. It supplies the join and the order_in_playlist column.
        if (URI_MATCHER.match(uri) == TRACKS_FROM_TRACK_LIST) {
            queryBuilder.setTables(TrackLists.TrackListsEntry.TABLE_NAME + " INNER JOIN " +
                    TrackListsData.TrackListsDataEntry.TABLE_NAME + " ON (" +
                    DatabaseUtils.composeSelectionPart(
                            DatabaseUtils.composeColumnName(TrackLists.TrackListsEntry.TABLE_NAME, BaseColumns._ID),
                            DatabaseUtils.composeColumnName(TrackListsData.TrackListsDataEntry.TABLE_NAME, TrackListsData.TrackListsDataEntry.COLUMN_TRACK_LIST_ID)
                    ) + ")" + " INNER JOIN " +
                    TracksEntry.TABLE_NAME + " ON (" +
                    DatabaseUtils.composeSelectionPart(
                            DatabaseUtils.composeColumnName(TrackListsData.TrackListsDataEntry.TABLE_NAME, TrackListsData.TrackListsDataEntry.COLUMN_TRACK_ID),
                            DatabaseUtils.composeColumnName(TracksEntry.TABLE_NAME, BaseColumns._ID)
                    ) + ")"
            );
            projectionMap.put(TrackListsData.TrackListsDataEntry.COLUMN_ORDER_IN_PLAYLIST,
                    DatabaseUtils.composeColumnName(TrackListsData.TrackListsDataEntry.TABLE_NAME, TrackListsData.TrackListsDataEntry.COLUMN_ORDER_IN_PLAYLIST));
        }
        applySelection(queryBuilder, selection, selectionArgs);

        // buildQuery ANDs this list-id condition with the where text added by applySelection.
        // listId is not added to selectionArgs, so the array holds only the caller's arguments and
        // the excluded "0".
        String sqlQuery = queryBuilder
                .buildQuery(
                        null,
                        DatabaseUtils.composeSelectionPart(
                                DatabaseUtils.composeColumnName(TrackLists.TrackListsEntry.TABLE_NAME, BaseColumns._ID),
                                listId),
                        null,
                        null,
                        sortOrder,
                        null);
        return mMusicLibraryDB.rawQuery(sqlQuery, selectionArgs);
    }

    /**
     * Returns the tracks whose folder path equals the data1 of the given track list, joining on
     * those two columns. No excluded condition is added here, so excluded tracks are included.
     */
    private Cursor queryTracksFromFolder(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
        String listId = uri.getLastPathSegment();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        HashMap<String, String> projectionMap = new HashMap<>();
        projectionMap.put(DatabaseUtils.composeColumnName(TracksEntry.TABLE_NAME, "*"),
                DatabaseUtils.composeColumnName(TracksEntry.TABLE_NAME, "*"));
        projectionMap.put(BaseColumns._ID, DatabaseUtils.composeColumnName(TracksEntry.TABLE_NAME, BaseColumns._ID));
        queryBuilder.setProjectionMap(projectionMap);

        queryBuilder.setTables(TrackLists.TrackListsEntry.TABLE_NAME + " INNER JOIN " +
                TracksEntry.TABLE_NAME + " ON (" +
                DatabaseUtils.composeSelectionPart(
                        DatabaseUtils.composeColumnName(TrackLists.TrackListsEntry.TABLE_NAME, TrackLists.TrackListsEntry.COLUMN_DATA_1),
                        DatabaseUtils.composeColumnName(TracksEntry.TABLE_NAME, TracksEntry.COLUMN_FILE_FOLDER_PATH)
                ) + ")"
        );

        applySelection(queryBuilder, selection, selectionArgs);

        String sqlQuery = queryBuilder
                .buildQuery(
                        null,
                        DatabaseUtils.composeSelectionPart(
                                DatabaseUtils.composeColumnName(TrackLists.TrackListsEntry.TABLE_NAME, BaseColumns._ID),
                                listId),
                        null,
                        null,
                        sortOrder,
                        null);
        // Arguments are passed only when there is a selection. Without one, the built SQL contains
        // no placeholders from the caller.
        return mMusicLibraryDB.rawQuery(sqlQuery, selection != null ? selectionArgs : null);
    }

    /**
     * Returns the caller's selection ANDed with the tracks excluded condition, wrapping the
     * caller's part in parentheses so an OR inside it cannot escape. For example, null gives just
     * the condition, and "a = ? OR b = ?" gives "(a = ? OR b = ?)  AND " plus the condition. The
     * condition must stay last, because its argument is appended last.
     */
    private String appendTracksSelectionWithExcluded(String selection) {
        String excludedSelection = DatabaseUtils.composeSelectionPart(DatabaseUtils.composeColumnName(TracksEntry.TABLE_NAME, TracksEntry.COLUMN_EXCLUDED));
        if (selection == null) {
            return excludedSelection;
        }
        return "(" + selection + ")  AND " + excludedSelection;
    }

    /**
     * Works like appendTracksSelectionWithExcluded, but the condition names the track_lists
     * excluded column, for queries whose FROM is track_lists.
     */
    private String appendTrackListsSelectionWithExcluded(String selection) {
        String excludedSelection = DatabaseUtils.composeSelectionPart(DatabaseUtils.composeColumnName(TrackLists.TrackListsEntry.TABLE_NAME, TrackLists.TrackListsEntry.COLUMN_EXCLUDED));
        if (selection == null) {
            return excludedSelection;
        }
        return "(" + selection + ")  AND " + excludedSelection;
    }

    /**
     * Builds a new array that ends in "0", the value the excluded condition is compared with; the
     * caller's array is copied, not changed. For example, null gives ["0"], and ["x", "y"] gives
     * ["x", "y", "0"].
     */
    private String[] appendSelectionArgumentsForNotExcluded(String[] selectionArgs) {
        String excludedCondition = String.valueOf(0);
        if (selectionArgs == null) {
            return new String[]{excludedCondition};
        }
        String[] result = new String[selectionArgs.length + 1];
        System.arraycopy(selectionArgs, 0, result, 0, selectionArgs.length);
        result[result.length - 1] = excludedCondition;
        return result;
    }

    /**
     * Unions three sets of track_lists rows, each with a count column: folder lists with their
     * matching tracks, custom lists with at least one membership row, and custom lists with none.
     * A leading average row is merged in front, as in the _WITH_COUNT helpers.
     */
    private Cursor queryTracksCountFromTrackLists(String sortOrder) {
        // Folder part: an inner join on data1 = file_folder_path keeps lists whose path has tracks
        // and drops lists marked excluded. It then counts the joined track ids per data1 and name.
        String folderListsQuery = "SELECT " + TrackLists.TrackListsEntry.TABLE_NAME + ".*, COUNT(" +
                TracksEntry.TABLE_NAME + "." + BaseColumns._ID + ") as count" +
                " FROM " + TrackLists.TrackListsEntry.TABLE_NAME + " INNER JOIN " +
                TracksEntry.TABLE_NAME + " ON (" + TrackLists.TrackListsEntry.TABLE_NAME + "." +
                TrackLists.TrackListsEntry.COLUMN_DATA_1 + " = " + TracksEntry.TABLE_NAME + "." +
                TracksEntry.COLUMN_FILE_FOLDER_PATH + ") WHERE " +
                TrackLists.TrackListsEntry.TABLE_NAME + "." + TrackLists.TrackListsEntry.COLUMN_EXCLUDED +
                " = " + 0 + " GROUP BY " + TrackLists.TrackListsEntry.TABLE_NAME + "." +
                TrackLists.TrackListsEntry.COLUMN_DATA_1 + ", " +
                TrackLists.TrackListsEntry.TABLE_NAME + "." +
                TrackLists.TrackListsEntry.COLUMN_NAME;

        String countAs = "count";
        // Custom part: membership rows are left-joined to a subquery of non-excluded tracks only,
        // whose id alias is the table name and _id joined with no separator. COUNT of that alias
        // skips the NULLs left by excluded tracks. For example, three membership rows with one
        // excluded track give count 2, and a list whose tracks are all excluded still appears,
        // with count 0.
        String customListsQuery = "SELECT " + TrackLists.TrackListsEntry.TABLE_NAME + ".*, " +
                "COUNT(" + TracksEntry.TABLE_NAME + BaseColumns._ID + ") as " +
                countAs + " FROM " + TrackLists.TrackListsEntry.TABLE_NAME + " INNER JOIN " +
                TrackListsData.TrackListsDataEntry.TABLE_NAME + " ON (" +
                TrackLists.TrackListsEntry.TABLE_NAME + "." + TrackLists.TrackListsEntry._ID + " = " +
                TrackListsData.TrackListsDataEntry.TABLE_NAME + "." +
                TrackListsData.TrackListsDataEntry.COLUMN_TRACK_LIST_ID + ") LEFT JOIN (select " +
                TracksEntry.TABLE_NAME + "." + BaseColumns._ID + " as " + TracksEntry
                .TABLE_NAME + BaseColumns._ID + ", " + TracksEntry.TABLE_NAME +
                "." + TracksEntry.COLUMN_EXCLUDED + " from " + TracksEntry.TABLE_NAME + " where " +
                TracksEntry.TABLE_NAME + "." + TracksEntry.COLUMN_EXCLUDED + "=" + 0 +
                ") ON (" + TrackListsData.TrackListsDataEntry.TABLE_NAME + "." +
                TrackListsData.TrackListsDataEntry.COLUMN_TRACK_ID + " = " + TracksEntry.TABLE_NAME + BaseColumns._ID + ") WHERE " +
                TrackLists.TrackListsEntry.TABLE_NAME + "." +
                TrackLists.TrackListsEntry.COLUMN_TYPE + " = '" + TrackList.Type.CUSTOM.ordinal() +
                "' GROUP BY " + TrackLists.TrackListsEntry.TABLE_NAME + "." +
                TrackLists.TrackListsEntry.COLUMN_DATA_1 + ", " + TrackLists .TrackListsEntry.TABLE_NAME + "." + TrackLists.TrackListsEntry.COLUMN_NAME;

        // Empty custom part: the left outer join leaves track_list_id NULL only for lists with no
        // membership rows, and those get a literal 0 count. This part and the custom part
        // therefore split the custom lists between them.
        String emptyCustomListsQuery = "SELECT " + TrackLists.TrackListsEntry.TABLE_NAME + ".*,  0 as " + countAs + "  FROM " +
                TrackLists.TrackListsEntry.TABLE_NAME + " LEFT OUTER JOIN " + TrackListsData.TrackListsDataEntry.TABLE_NAME + " ON (" +
                TrackLists.TrackListsEntry.TABLE_NAME + "." + TrackLists.TrackListsEntry._ID + " = " +
                TrackListsData.TrackListsDataEntry.TABLE_NAME + "." +
                TrackListsData.TrackListsDataEntry.COLUMN_TRACK_LIST_ID + ") WHERE " + TrackLists.TrackListsEntry.TABLE_NAME + "." +
                TrackLists.TrackListsEntry.COLUMN_TYPE + " = '" + TrackList.Type.CUSTOM.ordinal() +
                "' AND " + TrackListsData.TrackListsDataEntry.TABLE_NAME + "." +
                TrackListsData.TrackListsDataEntry.COLUMN_TRACK_LIST_ID +
                " IS NULL GROUP BY " + TrackLists.TrackListsEntry.TABLE_NAME + "." +
                TrackLists.TrackListsEntry.COLUMN_DATA_1 + ", " + TrackLists.TrackListsEntry.TABLE_NAME + "." + TrackLists.TrackListsEntry.COLUMN_NAME;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // With the builder not set to distinct, buildUnionQuery joins the parts with UNION ALL and
        // applies sortOrder to the whole union. Each part selects track_lists.* plus count, so
        // their columns line up.
        String unionQuery = queryBuilder.buildUnionQuery(new String[]{folderListsQuery, customListsQuery, emptyCustomListsQuery}, sortOrder, null);
        // The average is taken over every row of the union. For example, counts 5, 2 and 0 give
        // avg_count of about 2.33.
        String findAverageQuery = "SELECT _id, AVG(count) AS avg_count FROM (" + unionQuery + ")";

        // No arguments are bound, because every value in these queries is written into the SQL
        // itself.
        Cursor averageCursor = mMusicLibraryDB.rawQuery(findAverageQuery, null);
        Cursor countCursor = mMusicLibraryDB.rawQuery(unionQuery, null);
        return new MergeCursor(new Cursor[]{averageCursor, countCursor});
    }

    /**
     * Adds the selection text to the builder's WHERE, and a null selection leaves the WHERE
     * untouched. The arguments never reach the builder, so each caller must pass them to rawQuery
     * itself.
     */
    private void applySelection(SQLiteQueryBuilder queryBuilder, String selection, String[] selectionArgs) {
        if (selection != null && selectionArgs == null) {
            queryBuilder.appendWhere(selection);
        } else if (selection != null) {
            // each "?" is bound to its argument when the query is run
            queryBuilder.appendWhere(selection);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri = null;
        long id = -1;
        // Only whole-table URIs accept inserts; id URIs and derived views throw.
        // SQLiteDatabase.insert returns -1 on failure, for example a constraint violation, and
        // that becomes an UnsupportedOperationException here.
        switch (URI_MATCHER.match(uri)) {
            case TRACK_LISTS:
                id = mMusicLibraryDB
                        .insert(TrackLists.TrackListsEntry.TABLE_NAME, null, values);
                if (id > 0) {
                    // On success the returned URI is the table's CONTENT_URI plus the new row id,
                    // which query() accepts through the matching _ID code.
                    insertUri = ContentUris.withAppendedId(
                            TrackLists.TrackListsEntry.CONTENT_URI, id);
                } else {
                    throw new UnsupportedOperationException("Unable to insert" +
                            " rows into " + uri);
                }
                break;
            case TRACK_LISTS_DATA:
                id = mMusicLibraryDB.insert(TrackListsData
                        .TrackListsDataEntry.TABLE_NAME, null, values);
                if (id > 0) {
                    insertUri = ContentUris.withAppendedId(
                            TrackListsData.TrackListsDataEntry.CONTENT_URI, id);
                } else {
                    throw new UnsupportedOperationException("Unable to insert " +
                            "rows into " + uri);
                }
                break;
            case SOURCE_FOLDERS:
                id = mMusicLibraryDB.insert(SourceFolders
                        .SourceFoldersEntry.TABLE_NAME, null, values);
                if (id > 0) {
                    insertUri = ContentUris.withAppendedId(
                            SourceFolders.SourceFoldersEntry.CONTENT_URI, id);
                } else {
                    throw new UnsupportedOperationException("Unable to insert " +
                            "rows into " + uri);
                }
                break;
            case HIDDEN_FOLDERS:
                id = mMusicLibraryDB.insert(HiddenFolders
                        .HiddenFoldersEntry.TABLE_NAME, null, values);
                if (id > 0) {
                    insertUri = ContentUris.withAppendedId(
                            HiddenFolders.HiddenFoldersEntry.CONTENT_URI, id);
                } else {
                    throw new UnsupportedOperationException("Unable to insert " +
                            "rows into " + uri);
                }
                break;
            case SEARCH_HISTORY:
                id = mMusicLibraryDB
                        .insert(SearchHistoryEntry.TABLE_NAME, null, values);
                if (id > 0) {
                    insertUri = ContentUris.withAppendedId(
                            SearchHistoryEntry.CONTENT_URI, id);
                } else {
                    throw new UnsupportedOperationException("Unable to insert " +
                            "rows into " + uri);
                }
                break;
            case TRACKS:
                id = mMusicLibraryDB
                        .insert(TracksEntry.TABLE_NAME, null, values);
                if (id > 0) {
                    insertUri = ContentUris.withAppendedId(
                            TracksEntry.CONTENT_URI, id);
                } else {
                    throw new UnsupportedOperationException("Unable to insert " +
                            "rows into " + uri);
                }
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri " + uri);
        }

        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // Deletes by the caller's selection on whole-table URIs only. A null selection deletes
        // every row of that table, and id URIs throw, so deleting one row needs an _id selection.
        // Foreign keys were enabled in onCreate, so constraints declared in the schema apply here.
        switch (URI_MATCHER.match(uri)) {
            case TRACK_LISTS:
                count = mMusicLibraryDB.delete(
                        TrackLists.TrackListsEntry.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case TRACK_LISTS_DATA:
                count = mMusicLibraryDB.delete(
                        TrackListsData.TrackListsDataEntry.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case SOURCE_FOLDERS:
                count = mMusicLibraryDB.delete(
                        SourceFolders.SourceFoldersEntry.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case HIDDEN_FOLDERS:
                count = mMusicLibraryDB.delete(
                        HiddenFolders.HiddenFoldersEntry.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case SEARCH_HISTORY:
                count = mMusicLibraryDB.delete(
                        SearchHistoryEntry.TABLE_NAME,
                        selection, selectionArgs);
                break;
            case TRACKS:
                count = mMusicLibraryDB.delete(
                        TracksEntry.TABLE_NAME,
                        selection, selectionArgs);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri " + uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count = 0;
        // Whole-table URIs update by the caller's selection. SEARCH_HISTORY_ID and TRACKS_ID
        // ignore that selection and match only the id taken from the URI.
        switch (URI_MATCHER.match(uri)) {
            case TRACK_LISTS:
                count = mMusicLibraryDB.update(
                        TrackLists.TrackListsEntry.TABLE_NAME,
                        values, selection, selectionArgs);
                break;
            case TRACK_LISTS_DATA:
                count = mMusicLibraryDB.update(
                        TrackListsData.TrackListsDataEntry.TABLE_NAME,
                        values, selection, selectionArgs);
                break;
            case SOURCE_FOLDERS:
                count = mMusicLibraryDB.update(
                        SourceFolders.SourceFoldersEntry.TABLE_NAME,
                        values, selection, selectionArgs);
                break;
            case HIDDEN_FOLDERS:
                count = mMusicLibraryDB.update(
                        HiddenFolders.HiddenFoldersEntry.TABLE_NAME,
                        values, selection, selectionArgs);
                break;
            case SEARCH_HISTORY:
                count = mMusicLibraryDB.update(
                        SearchHistoryEntry.TABLE_NAME,
                        values, selection, selectionArgs);
                break;
            case SEARCH_HISTORY_ID:
                // The single-column condition is bound to the id parsed from the URI.
                count = mMusicLibraryDB.update(
                        SearchHistoryEntry.TABLE_NAME,
                        values,
                        DatabaseUtils.composeSelectionPart(
                                BaseColumns._ID),
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;
            case TRACKS:
                count = mMusicLibraryDB.update(
                        TracksEntry.TABLE_NAME,
                        values, selection, selectionArgs);
                break;

            case TRACKS_ID:
                count = mMusicLibraryDB.update(
                        TracksEntry.TABLE_NAME,
                        values,
                        DatabaseUtils.composeSelectionPart(
                                BaseColumns._ID),
                        new String[]{String.valueOf(ContentUris.parseId(uri))});
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri " + uri);
        }
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        // openFileHelper queries this same URI for the _data column, expects exactly one row, and
        // opens the file at that path in the given mode. It throws FileNotFoundException when
        // there are no rows or more than one. The thumbnail queries supply that column, so missing
        // artwork surfaces here as FileNotFoundException.
        return super.openFileHelper(uri, mode);
    }

    /**
     * Builds a one-row cursor for a track's small thumbnail by asking the thumbnail cache manager
     * for the artwork file. If the manager returns null, the cursor stays empty.
     */
    private Cursor queryThumbnailTrack(Uri uri) {

        // _data is the column openFileHelper reads, so it must hold the artwork file path.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{BaseColumns._ID, "image", MediaStore.MediaColumns.DATA});
        // query() sets the notification URI again after this returns.
        matrixCursor.setNotificationUri(getContext().getContentResolver(), uri);

        long  trackId = ContentUris.parseId(uri);
        ThumbnailCacheManager.CachedArtworkData cachedArtworkData = MDPlayerApplication.getInstance().getThumbnailCacheManager().cacheArtwork(trackId, ThumbnailCacheManager.SCALE_SMALL);
        if (cachedArtworkData != null) {
            String imagePath =cachedArtworkData.getArtworkFile().getPath();

            matrixCursor.addRow(new Object[] {
                    cachedArtworkData.getArtworkFile(),
                    ContentUris.withAppendedId(Tracks.ThumbnailEntry.CONTENT_URI_THUMBNAIL_TRACK, trackId),
                    imagePath
            });
        }

        return matrixCursor;
    }

    /**
     * Looks up the track list row by re-entering this provider through the content resolver with a
     * TRACK_LISTS_ID URI. It rebuilds a TrackList from the row's name, type, id and data1, then
     * asks the cache manager for its small artwork.
     */
    private Cursor queryThumbnailTrackList(Uri uri) {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{BaseColumns._ID, "image", MediaStore.MediaColumns.DATA});
        matrixCursor.setNotificationUri(getContext().getContentResolver(), uri);

        int type;
        String listName;
        String listPath;

        long trackListId = ContentUris.parseId(uri);
        Uri uriTrackList = ContentUris.withAppendedId(TrackLists.TrackListsEntry.CONTENT_URI, trackListId);
        ContentResolver contentResolver = MDPlayerApplication.getInstance().getContentResolver();
        // This nested query passes back through query(), which registers its own notification URI.
        // The cursor is closed below once the three columns have been read.
        Cursor cursor = contentResolver.query(uriTrackList, null, null ,null, null);

        // An unknown list id gives an empty cursor, which openFile reports as
        // FileNotFoundException.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            return matrixCursor;
        }

        type = cursor.getInt(cursor.getColumnIndex(TrackLists.TrackListsEntry.COLUMN_TYPE));
        listName = cursor.getString(cursor.getColumnIndex(TrackLists.TrackListsEntry.COLUMN_NAME));
        listPath = cursor.getString(cursor.getColumnIndex(TrackLists.TrackListsEntry.COLUMN_DATA_1));

        cursor.close();

        // The stored type is an index into TrackList.Type.values(), so a value outside that range
        // throws ArrayIndexOutOfBoundsException.
        TrackList trackList = new TrackList(listName, TrackList.Type.values()[type], trackListId, listPath);

        ThumbnailCacheManager thumbnailCacheManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        ThumbnailCacheManager.CachedArtworkData cachedArtworkData = thumbnailCacheManager.cacheArtwork(trackList, ThumbnailCacheManager.SCALE_SMALL);
        if (cachedArtworkData != null) {
            String imagePath =cachedArtworkData.getArtworkFile().getPath();

            matrixCursor.addRow(new Object[] {
                    cachedArtworkData.getArtworkFile(),
                    ContentUris.withAppendedId(Tracks.ThumbnailEntry.CONTENT_URI_THUMBNAIL_ALBUM, trackListId),
                    imagePath
            });
        }

        return matrixCursor;
    }

    /**
     * Holds paths and URIs for the tracks table and the views derived from it. All derived paths
     * sit under /tracks and are told apart by the matcher, not by the database.
     */
    public static class Tracks {
        public static final String PATH_TRACKS = "/tracks";
        public static final String PATH_THUMBNAIL_TRACK = "/thumbnail_track";
        public static final String PATH_THUMBNAIL_ALBUM = "/thumbnail_track_list";
        /**
         * Built from column names, for example /tracks/file_folder_path, /tracks/genre and
         * /tracks/artist, so renaming those columns also changes these URIs.
         */
        public static final String PATH_FOLDERS_WITH_TRACKS_COUNT = "/tracks"
                .concat("/").concat(TracksEntry.COLUMN_FILE_FOLDER_PATH);
        public static final String PATH_GENRES_WITH_TRACKS_COUNT = "/tracks"
                .concat("/").concat(TracksEntry.COLUMN_GENRE);
        public static final String PATH_ARTISTS_WITH_TRACKS_COUNT = "/tracks"
                .concat("/").concat(TracksEntry.COLUMN_ARTIST);
        public static final String PATH_TRACKS_GENRES = "/tracks"
                .concat("/genres");
        public static final String PATH_TRACKS_ARTISTS = "/tracks"
                .concat("/artists");
        /**
         * Expects a numeric list id appended, for example /tracks/track_list/5 for list 5.
         */
        public static final String PATH_TRACKS_FROM_TRACK_LIST = "/tracks"
                .concat("/track_list");
        public static final String PATH_TRACKS_FROM_FOLDERS = "/tracks"
                .concat("/folder");
        public static final String PATH_TRACKS_ARTISTS_WITH_COUNT = "/tracks"
                .concat("/artists_with_count");
        public static final String PATH_TRACKS_GENRES_WITH_COUNT = "/tracks"
                .concat("/genres_with_count");
        /**
         * Although it sits in Tracks, /tracks/custom_not_empty returns track_lists rows, not
         * tracks.
         */
        public static final String PATH_TRACK_LISTS_CUSTOM_NOT_EMPTY = "/tracks".concat("/")
                .concat("custom_not_empty");

        /**
         * Holds URIs to which a track id or track list id is appended with
         * ContentUris.withAppendedId. Opening them through the resolver serves the cached
         * thumbnail file.
         */
        public static final class ThumbnailEntry {

            public static final Uri CONTENT_URI_THUMBNAIL_TRACK = Uri.parse(CONTENT_BASE_URI
                    + PATH_THUMBNAIL_TRACK);
            public static final Uri CONTENT_URI_THUMBNAIL_ALBUM = Uri.parse(CONTENT_BASE_URI
                    + PATH_THUMBNAIL_ALBUM);
        }


        /**
         * Column names of the tracks table. The filtered reads show a row only when its excluded
         * column matches "0".
         */
        public static final class TracksEntry implements BaseColumns {

            public static final String TABLE_NAME = "tracks";

            public static final String COLUMN_FILE_NAME = "file_name";

            public static final String COLUMN_EXCLUDED = "excluded";

            public static final String COLUMN_FILE_SIZE = "file_size";

            public static final String COLUMN_DURATION = "duration";

            public static final String COLUMN_TITLE = "title";

            public static final String COLUMN_YEAR = "year";

            public static final String COLUMN_TRACK_NUMBER = "track_number";

            public static final String COLUMN_COMPOSER = "composer";

            public static final String COLUMN_ALBUM = "album";

            public static final String COLUMN_ARTIST = "artist";

            public static final String COLUMN_GENRE = "genre";

            public static final String COLUMN_ADDED_TIMESTAMP = "added_timestamp";

            /**
             * Holds the folder path of the track file; folder track lists match on it through
             * their data1 column.
             */
            public static final String COLUMN_FILE_FOLDER_PATH = "file_folder_path";

            public static final String COLUMN_LAST_MODIFIED = "last_modified";

            public static final String COLUMN_IS_FAVORITE = "is_favorite";

            public static final String COLUMN_HAS_ARTWORK = "has_artwork";

            public static final String COLUMN_NUMBER_OF_PLAYBACKS = "number_of_playbacks";

            public static final String COLUMN_BIT_RATE = "bit_rate";

            public static final String COLUMN_CODEC = "codec";

            public static final Uri CONTENT_URI = Uri.parse
                    (CONTENT_BASE_URI + PATH_TRACKS);

            public static final String CONTENT_TYPE = VENDOR_DIR +
                    CONTENT_URI + "/" + TABLE_NAME;

            public static final String CONTENT_ITEM_TYPE = VENDOR_ITEM +
                    CONTENT_URI + "/" + TABLE_NAME;
        }

        /**
         * URIs of the read-only views, which only query() handles. The two track-list and folder
         * URIs need a list id appended.
         */
        public static final class SubEntry {

            public static final Uri CONTENT_URI_TRACKS_GENRES = Uri.parse(
                    CONTENT_BASE_URI + PATH_TRACKS_GENRES);

            public static final Uri CONTENT_URI_TRACKS_ARTISTS = Uri.parse(
                    CONTENT_BASE_URI + PATH_TRACKS_ARTISTS);

            public static final Uri CONTENT_URI_TRACKS_FROM_TRACK_LIST = Uri
                    .parse(CONTENT_BASE_URI + PATH_TRACKS_FROM_TRACK_LIST);

            public static final Uri CONTENT_URI_TRACKS_FROM_FOLDERS = Uri
                    .parse(CONTENT_BASE_URI + PATH_TRACKS_FROM_FOLDERS);

            public static final Uri CONTENT_URI_ARTISTS_WITH_COUNT = Uri
                    .parse(CONTENT_BASE_URI + PATH_TRACKS_ARTISTS_WITH_COUNT);

            public static final Uri CONTENT_URI_GENRES_WITH_COUNT = Uri
                    .parse(CONTENT_BASE_URI + PATH_TRACKS_GENRES_WITH_COUNT);

            public static final Uri CONTENT_URI_TRACK_LISTS_CUSTOM_NOT_EMPTY = Uri.parse(CONTENT_BASE_URI + PATH_TRACK_LISTS_CUSTOM_NOT_EMPTY);
        }

        /**
         * URIs of the grouped count views answered by queryFoldersWithTracksCount and
         * queryCategoryWithTracksCount.
         */
        public static final class CountEntry {

            public static final Uri CONTENT_URI_FOLDERS_WITH_TRACKS_COUNT = Uri
                    .parse(CONTENT_BASE_URI + PATH_FOLDERS_WITH_TRACKS_COUNT);

            public static final Uri CONTENT_URI_GENRES_WITH_TRACKS_COUNT = Uri
                    .parse(CONTENT_BASE_URI + PATH_GENRES_WITH_TRACKS_COUNT);

            public static final Uri CONTENT_URI_ARTISTS_WITH_TRACKS_COUNT = Uri
                    .parse(CONTENT_BASE_URI + PATH_ARTISTS_WITH_TRACKS_COUNT);

        }
    }

    /**
     * Folder-backed and custom track lists share one table and are told apart by the type column.
     */
    public static class TrackLists {
        public static final String PATH_TRACK_LISTS = "/track_lists";
        /**
         * Its first segment differs from /track_lists, so it does not collide with the
         * /track_lists/# id pattern.
         */
        public static final String PATH_TRACK_LISTS_TRACKS_COUNT = "/track_lists_tracks_count";

        public static final class TrackListsEntry implements BaseColumns {

            public static final String TABLE_NAME = "track_lists";

            public static final String COLUMN_NAME = "name";

            /**
             * Holds TrackList.Type ordinals. Queries compare it with CUSTOM.ordinal() both as a
             * number and as a quoted string.
             */
            public static final String COLUMN_TYPE = "type";

            public static final String COLUMN_EXCLUDED = "excluded";

            /**
             * For folder lists, the queries join this column to tracks.file_folder_path, and
             * queryThumbnailTrackList passes it to TrackList as the list's path.
             */
            public static final String COLUMN_DATA_1 = "data1";

            public static final Uri CONTENT_URI = Uri.parse
                    (CONTENT_BASE_URI + PATH_TRACK_LISTS);

            public static final String CONTENT_TYPE = VENDOR_DIR +
                    CONTENT_URI + "/" + TABLE_NAME;

            public static final String CONTENT_ITEM_TYPE = VENDOR_ITEM +
                    CONTENT_URI + "/" + TABLE_NAME;
        }

        public static final class SubEntry {

            public static final Uri CONTENT_URI_TRACK_LISTS_TRACKS_COUNT = Uri
                    .parse(CONTENT_BASE_URI + PATH_TRACK_LISTS_TRACKS_COUNT);

        }

    }

    /**
     * Membership table in which each row links one track list to one track, together with that
     * track's position in the list.
     */
    public static class TrackListsData {
        public static final String PATH_TRACK_LISTS_DATA = "/track_lists_data";

        public static final class TrackListsDataEntry implements BaseColumns {

            public static final String TABLE_NAME = "track_lists_data";

            public static final String COLUMN_TRACK_LIST_ID = "track_list_id";

            public static final String COLUMN_TRACK_ID = "track_id";

            /**
             * queryTracksFromTrackLists exposes this as a plain column for sorting by position.
             */
            public static final String COLUMN_ORDER_IN_PLAYLIST = "order_in_playlist";

            public static final Uri CONTENT_URI = Uri.parse
                    (CONTENT_BASE_URI + PATH_TRACK_LISTS_DATA);

            public static final String CONTENT_TYPE = VENDOR_DIR +
                    CONTENT_URI + "/" + TABLE_NAME;

            public static final String CONTENT_ITEM_TYPE = VENDOR_ITEM +
                    CONTENT_URI + "/" + TABLE_NAME;
        }
    }

    /**
     * Folder paths stored as plain rows; no query in this class joins them with tracks.
     */
    public static class SourceFolders {
        public static final String PATH_SOURCE_FOLDERS = "/source_folders";

        public static final class SourceFoldersEntry implements BaseColumns {

            public static final String TABLE_NAME = "source_folders";

            public static final String COLUMN_PATH = "path";

            public static final Uri CONTENT_URI = Uri.parse
                    (CONTENT_BASE_URI + PATH_SOURCE_FOLDERS);

            public static final String CONTENT_TYPE = VENDOR_DIR +
                    CONTENT_URI + "/" + TABLE_NAME;

            public static final String CONTENT_ITEM_TYPE = VENDOR_ITEM +
                    CONTENT_URI + "/" + TABLE_NAME;
        }
    }

    /**
     * Hidden folder rows with a name and a path; none of the queries in this class filter tracks
     * by them.
     */
    public static class HiddenFolders {
        public static final String PATH_HIDDEN_FOLDERS = "/hidden_folders";

        public static final class HiddenFoldersEntry implements BaseColumns {

            public static final String TABLE_NAME = "hidden_folders";

            public static final String COLUMN_NAME = "name";

            public static final String COLUMN_PATH = "path";

            public static final Uri CONTENT_URI = Uri.parse
                    (CONTENT_BASE_URI + PATH_HIDDEN_FOLDERS);

            public static final String CONTENT_TYPE = VENDOR_DIR +
                    CONTENT_URI + "/" + TABLE_NAME;

            public static final String CONTENT_ITEM_TYPE = VENDOR_ITEM +
                    CONTENT_URI + "/" + TABLE_NAME;
        }
    }

    /**
     * Search history rows. Besides whole-table access, a single entry can be read or updated
     * through its id URI.
     */
    public static class SearchHistory {
        public static final String PATH_SEARCH_HISTORY = "/search_history";

        public static final class SearchHistoryEntry implements BaseColumns {

            public static final String TABLE_NAME = "search_history";

            public static final String COLUMN_QUERY = "query";

            public static final String COLUMN_TIMESTAMP = "timestamp";

            public static final Uri CONTENT_URI = Uri.parse
                    (CONTENT_BASE_URI + PATH_SEARCH_HISTORY);

            public static final String CONTENT_TYPE = VENDOR_DIR +
                    CONTENT_URI + "/" + TABLE_NAME;

            public static final String CONTENT_ITEM_TYPE = VENDOR_ITEM +
                    CONTENT_URI + "/" + TABLE_NAME;
        }
    }


}
