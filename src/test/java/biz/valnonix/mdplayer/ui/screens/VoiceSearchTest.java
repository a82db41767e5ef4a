/*
 * Sends the assistant's play-from-search intent to the launcher activity while a PlaybackService
 * runs. An artist-focused request should play a search result list, and a request without focus
 * should leave the service idle on the all-music list. Before each test, ServiceHost writes the
 * library and starts the service; the request is acted on only after the launcher gets through
 * consent.
 */
package biz.valnonix.mdplayer.ui.screens;

import android.app.SearchManager;
import android.content.Intent;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.playback.ServiceHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** "Play Other Band": the assistant's MEDIA_PLAY_FROM_SEARCH intent to the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {

    private final ServiceHost host = new ServiceHost();
    private PlaybackService service;

    @Before
    public void scanALibrary() throws Exception {
        ServiceHost.album();
        ServiceHost.track("Other/4.mp3", "Delta", "Other Band", "Second Light", "Jazz");
        service = host.start();
    }

    private void ask(Intent search) {
        // Every request carries the same lowercase query "other band", while the artist extra is
        // "Other Band".
        host.device.launch(search.setClass(host.app, LauncherActivity.class).putExtra(SearchManager.QUERY, "other band"));
        // A fresh install asks for consent first.
        host.device.scroll();
        host.device.tap("Accept");
    }

    @Test
    public void aVoiceSearchPlaysWhatWasAskedFor() {
        // Artist focus with "Other Band" matches only Delta, so the queue holds one track.
        ask(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE)
                .putExtra(MediaStore.EXTRA_MEDIA_ARTIST, "Other Band"));

        assertTrue(service.isPlaying());
        assertEquals(TrackList.Type.SEARCH_RESULT, PlaybackManager.getInstance().getCurrentTrackList().getType());
        assertEquals("Delta", ServiceHost.current());
        assertEquals(1, PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList().size());
        assertTrue(host.device.texts().contains("Delta"));
    }

    @Test
    public void withoutAFocusNothingPlays() {
        ask(new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH));

        assertFalse(service.isPlaying());
        // Without a focus, the current list stays ALL_MUSIC and nothing starts.
        assertEquals(TrackList.Type.ALL_MUSIC, PlaybackManager.getInstance().getCurrentTrackList().getType());
    }
}
