/*
 * Playback list whose entries are pairs of (order in playlist, track id), backed by the tracks
 * table of the music library provider. Track details are read from the database on each lookup.
 * The current track's play count and favorite flag are written back through the content resolver.
 */
package biz.valnonix.mdplayer.playback;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.models.TrackInfo;

import java.util.List;

public class DatabasePlaybackList extends AbstractPlaybackList {

    DatabasePlaybackList(List<Pair<Integer, Long>> playlist, int loopMode) {
        super(playlist, loopMode);
    }

    @Override
    public synchronized TrackInfo getTrackInfo(int pos) {
        // Returns null for an empty list, for position -1 and for positions past the end.
        if (!isEmpty() && pos != -1 && pos < getCurrentPlayList().size()) {
            // first is the order in the playlist; second is the track id used for the database
            // lookup.
            Pair<Integer, Long> trackIdWithOrder = getCurrentPlayList().get(pos);
            TrackInfo trackInfo = DatabaseUtils.getTrackInfoFromTracksTable(trackIdWithOrder.second);
            if (trackInfo != null) {
                // When the lookup returns null, that null is returned as is.
                trackInfo.setOrderInPlaylist(trackIdWithOrder.first);
            }
            return trackInfo;
        } else {
            return null;
        }
    }

    @Override
    public void trackPartPlayed() {
        TrackInfo currentTrack = getCurrentTrack();
        if (!isEmpty() && currentTrack != null) {
            // Increments the in-memory count first, then writes that value to the row whose _id
            // matches. The stored count therefore ends one above what this object held before.
            currentTrack.setNumberOfPlaybacks(currentTrack.getNumberOfPlaybacks() + 1);
            ContentValues values = new ContentValues();
            values.put("number_of_playbacks", currentTrack.getNumberOfPlaybacks());
            MDPlayerApplication.getInstance().getContentResolver()
                    .update(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, values,
                            DatabaseUtils.composeSelectionPart("_id"),
                            new String[]{String.valueOf(currentTrack.getId())});
        }
    }


    @Override
    public int setCurrentTrackFavorite(boolean isFavorite) {
        TrackInfo currentTrack = getCurrentTrack();
        if (!isEmpty() && currentTrack != null) {
            currentTrack.setFavorite(isFavorite);
            Uri uri = ContentUris.withAppendedId(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI,
                    currentTrack.getId());
            ContentValues values = new ContentValues();
            // The flag is stored as 1 or 0. The return value is the number of rows updated, and 0
            // when there is no current track.
            values.put("is_favorite", isFavorite ? 1 : 0);
            return MDPlayerApplication.getInstance().getContentResolver()
                    .update(uri, values, null, null);
        }
        return 0;
    }

}
