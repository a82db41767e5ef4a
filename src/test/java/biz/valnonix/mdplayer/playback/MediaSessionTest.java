/*
 * Drives PlaybackService's media session the way system controllers do, by calling the session's
 * binder callback with a system package and UID. After each call the fake device settles, and the
 * test reads the player, the current track and the session's playback state. It checks transport
 * controls, the published metadata, play from media ID with folder, all-music, unknown and
 * favorites IDs, and play from an Assistant-style search. The setup adds a fourth track, Delta, in
 * its own folder beside the album, so a folder or an artist search can pick out one track.
 */
package biz.valnonix.mdplayer.playback;

import android.media.session.ISessionCallback;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import static biz.valnonix.mdplayer.playback.ServiceHost.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The session as the system's media controllers (lock screen, Bluetooth, Assistant) reach it. */
@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {

    /**
     * Calls are made in the name of the system UI package, with the system UID.
     */
    private static final String SYSTEM = "com.android.systemui";

    private final ServiceHost host = new ServiceHost();
    private PlaybackService service;
    /**
     * The session's binder callback, which the controller calls stand for.
     */
    private ISessionCallback controller;

    @Before
    public void playAnAlbum() throws Exception {
        ServiceHost.album();
        ServiceHost.track("Other/4.mp3", "Delta", "Other", "Second", "Jazz");
        service = host.start();
        host.play(TrackListsManager.getAllMusicTrackList());
        // Obtained after the service is playing, so the session already exists.
        controller = ServiceHost.controller(service);
    }

    /**
     * Reads the state through the compat session's own controller, which reflects what the service
     * published.
     */
    private PlaybackStateCompat state() {
        return ServiceHost.session(service).getController().getPlaybackState();
    }

    @Test
    public void transportControlsDriveThePlayerAndTheSessionTellsWhatPlays() throws Exception {
        // The arguments after the package are the pid (0) and the caller's UID.
        controller.onPause(SYSTEM, 0, Process.SYSTEM_UID);
        host.device.settle();
        assertFalse(service.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state().getState());

        controller.onPlay(SYSTEM, 0, Process.SYSTEM_UID);
        host.device.settle();
        assertTrue(service.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        // The advertised actions are exactly play, pause, previous and next, with no stop or seek
        // bits.
        assertEquals(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT, state().getActions());

        controller.onNext(SYSTEM, 0, Process.SYSTEM_UID);
        host.device.settle();
        assertEquals("Bravo", current());
        controller.onPrevious(SYSTEM, 0, Process.SYSTEM_UID);
        host.device.settle();
        assertEquals("Alpha", current());
        // Queue index 2 is the third album track, Charlie.
        controller.onSkipToTrack(SYSTEM, 0, Process.SYSTEM_UID, 2);
        host.device.settle();
        assertEquals("Charlie", current());
        // Seeking to 30000 and then playing 100 ms gives 30100.
        controller.onSeekTo(SYSTEM, 0, Process.SYSTEM_UID, 30000);
        host.device.advance(100);
        assertEquals(30100, service.getCurrentPosition());

        // The metadata is read through reflection from the compat session's API 21 implementation
        // object, the private mImpl field.
        MediaMetadataCompat metadata = (MediaMetadataCompat) ServiceHost.get(
                Class.forName("android.support.v4.media.session.MediaSessionCompat$MediaSessionImplApi21"),
                ServiceHost.get(android.support.v4.media.session.MediaSessionCompat.class, ServiceHost.session(service), "mImpl"),
                "mMetadata");
        assertEquals("Charlie", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Artist", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("Album", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        // The album tracks last 60000 ms.
        assertEquals(60000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertNotNull(metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART));

        controller.onStop(SYSTEM, 0, Process.SYSTEM_UID);
        host.device.settle();
        assertFalse(service.isPlaying());
    }

    @Test
    public void playFromMediaIdStartsTheNamedList() throws Exception {
        // Looks up the list ID of the "Other" folder by its path and name; appended to the folders
        // prefix, it forms a media ID.
        long folder = DatabaseUtils.getFolderTrackListId(ServiceHost.file("Other").getPath(), "Other", false);
        controller.onPlayFromMediaId(SYSTEM, 0, Process.SYSTEM_UID, BaseMediaSessionCallback.MEDIA_ID_FOLDERS_PLAYLISTS + folder, null);
        host.device.settle();
        assertEquals("Delta", current());
        // The "Other" folder holds only Delta.
        assertEquals(1, PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList().size());
        assertTrue(service.isPlaying());

        controller.onPlayFromMediaId(SYSTEM, 0, Process.SYSTEM_UID, BaseMediaSessionCallback.MEDIA_ID_ALL_MUSIC, null);
        host.device.settle();
        assertEquals(TrackList.Type.ALL_MUSIC, PlaybackManager.getInstance().getCurrentTrackList().getType());
        // All music is the three album tracks plus Delta.
        assertEquals(4, PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList().size());

        // An unknown media ID leaves the current list as it was.
        controller.onPlayFromMediaId(SYSTEM, 0, Process.SYSTEM_UID, "__unknown__", null);
        host.device.settle();
        assertEquals(TrackList.Type.ALL_MUSIC, PlaybackManager.getInstance().getCurrentTrackList().getType());

        // Favorites becomes the current list, but with no favorites nothing plays.
        controller.onPlayFromMediaId(SYSTEM, 0, Process.SYSTEM_UID, BaseMediaSessionCallback.MEDIA_ID_FAVORITES, null);
        host.device.settle();
        assertEquals(TrackList.Type.FAVORITES, PlaybackManager.getInstance().getCurrentTrackList().getType());
        assertFalse(service.isPlaying());
    }

    @Test
    public void playFromSearchPlaysWhatTheAssistantAskedFor() throws Exception {
        Bundle extras = new Bundle();
        // The extras say the search focuses on an artist named "Other"; only Delta has that
        // artist.
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
        extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, "Other");
        controller.onPlayFromSearch(SYSTEM, 0, Process.SYSTEM_UID, "Other", extras);
        host.device.settle();

        assertEquals(TrackList.Type.SEARCH_RESULT, PlaybackManager.getInstance().getCurrentTrackList().getType());
        assertEquals(1, PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList().size());
        assertEquals("Delta", current());
        assertTrue(service.isPlaying());
    }
}
