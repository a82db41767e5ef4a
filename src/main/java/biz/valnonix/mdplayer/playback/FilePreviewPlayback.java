/*
 * Prepares a CustomPlayer to preview a single file or content URI. It returns the track details
 * read from the metadata, or null when the metadata can't be read or the source fails to load.
 */
package biz.valnonix.mdplayer.playback;

import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.database.TrackMetadata;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.models.TrackInfo;

import java.io.File;
import java.io.IOException;

abstract class FilePreviewPlayback {

    private final static String TAG = FilePreviewPlayback.class.getSimpleName();

    static TrackInfo preparePlayer(CustomPlayer player, Uri fileUri) {
        TrackMetadata metadata;
        // Any scheme containing "content" goes through the content-aware metadata reader; other
        // schemes are read as plain file paths.
        if (fileUri.getScheme().contains("content")) {
            metadata = TrackMetadata.getTrackMetadataForContent(
                    MDPlayerApplication.getInstance(),
                    fileUri,
                    new File(fileUri.getPath()),
                    0);
        } else {
            metadata = TrackMetadata.getTrackMetadata(new File(fileUri.getPath()), 0);
        }
        // Returning here leaves the player untouched, since the reset comes after the metadata
        // read.
        if (metadata == null) {
            return null;
        }
        TrackInfo trackInfo = TrackInfo.buildFromMetadata(metadata);

        // reset also clears the player's completion listener, so a caller must set it after this
        // method returns.
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(MDPlayerApplication.getInstance(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            player.setDataSource(MDPlayerApplication.getInstance(), fileUri);
            // The no-argument prepare makes the whole file the playback window.
            player.prepare();
        } catch (IOException e) {
            Logger.e(TAG, e);
            // Null tells the caller that nothing is playable, even though metadata was read.
            trackInfo = null;
        }

        return trackInfo;
    }

}
