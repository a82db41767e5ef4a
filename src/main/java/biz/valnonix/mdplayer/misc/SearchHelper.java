/*
 * Turns voice search parameters into a TrackList whose selection is an SQL WHERE clause. The media
 * focus type chooses which column the focus data is matched against: album, artist, genre or
 * playlist. Any other focus type matches the raw query against title, album, artist, genre and
 * playlist, joined with OR. Each text is split on spaces and every word must appear in the column,
 * via LIKE terms joined with AND.
 */
package biz.valnonix.mdplayer.misc;

import android.database.DatabaseUtils;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.models.VoiceSearchParams;

public final class SearchHelper {

    private static final String EXTRA_MEDIA_GENRE = "android.intent.extra.genre";

    private static final String EXTRA_MEDIA_PLAYLIST = "android.intent.extra.playlist";

    private static final String QUERY_DELIMITER = " ";

    private static final String SQL_AND = " AND ";

    private static final String SQL_OR = " OR ";

    public static TrackList createSearchTrackList(VoiceSearchParams params) {
        // Null or invalid params give null, and so does a null clause, so callers must handle a
        // missing TrackList.
        if (params != null && params.isValid()) {
            String whereClause = buildWhereClause(
                    String.valueOf(params.voiceSearchQuery),
                    String.valueOf(params.mediaFocusType),
                    String.valueOf(params.mediaFocusData));
            if (whereClause == null) {
                return null;
            }
            return new TrackList("", TrackList.Type.SEARCH_RESULT, -1L, whereClause);
        }
        return null;
    }

    private static String buildWhereClause(String query, String mediaFocus, String mediaData) {
        int index;
        // Focus types are compared as strings, so the params are turned into text first; an
        // unrecognised focus ends at index -1.
        switch (mediaFocus) {
            case MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE:
                index = 1;
                break;
            case MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE:
                index = 2;
                break;
            case MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE:
                index = 3;
                break;
            case MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE:
                index = 0;
                break;
            default:
                index = -1;
                break;
        }

        switch (index) {
            case 0:
                return buildWhereClauseByAlbum(mediaData);
            case 1:
                return buildWhereClauseByArtist(mediaData);
            case 2:
                return buildWhereClauseByGenre(mediaData);
            case 3:
                return buildWhereClauseByPlaylist(mediaData);
        }

        // Also reached for index -1, so an unknown focus searches every field using the spoken
        // query instead of the focus data.
        return buildWhereClauseByAll(query);
    }

    private static String buildWhereClauseByAll(String query) {
        return "(" +
                buildWhereClauseByTitle(query) + ") OR (" +
                buildWhereClauseByAlbum(query) + ") OR (" +
                buildWhereClauseByArtist(query) + ") OR (" +
                buildWhereClauseByGenre(query) + ") OR (" +
                buildWhereClauseByPlaylist(query) + ")";
    }

    private static String buildWhereClauseByTitle(String query) {
        return buildLikeClause(MediaStore.Audio.Media.TITLE, query);
    }

    private static String buildWhereClauseByAlbum(String query) {
        return buildLikeClause(MediaStore.Audio.Media.ALBUM, query);
    }

    private static String buildWhereClauseByArtist(String query) {
        return buildLikeClause(MediaStore.Audio.Media.ARTIST, query);
    }

    private static String buildWhereClauseByGenre(String query) {
        return buildLikeClause(MediaStore.Audio.Media.GENRE, query);
    }

    private static String buildWhereClauseByPlaylist(String query) {
        String likeClause = buildLikeClause("name", query);
        // Matches a track either when its folder path appears as data1 in a matching track_lists
        // row or when it is linked through track_lists_data to such a row. The same name clause is
        // used in both subqueries.
        return "(file_folder_path IN (SELECT data1 FROM track_lists WHERE " + likeClause
                + ")) OR (_id IN (SELECT track_id FROM track_lists_data WHERE track_list_id IN (SELECT _id FROM track_lists WHERE "
                + likeClause + ")))";
    }

    private static String buildLikeClause(String column, String query) {
        // For example "red moon" against title gives title LIKE '%red%' AND title LIKE '%moon%'.
        return buildLikeClause(column, query.split(QUERY_DELIMITER));
    }

    @Nullable
    private static String buildLikeClause(String column, String[] queryElements) {
        // Returns null for a missing column or for an empty word array.
        if (column == null || queryElements == null || queryElements.length == 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < queryElements.length; i++) {
            // sqlEscapeString wraps each pattern in single quotes and doubles any quote inside it,
            // so the spoken words cannot end the string literal early.
            sb.append(column).append(" LIKE ").append(DatabaseUtils.sqlEscapeString("%" + queryElements[i] + "%"));
            if (i != queryElements.length - 1) {
                sb.append(SQL_AND);
            }
        }
        return sb.toString();
    }
}
