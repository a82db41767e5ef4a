/*
 * Robolectric tests that stand in for a watch app on the Wearable data layer and drive the phone's
 * PlaybackService, which here has a scanned library of three tracks. The setup writes the tracks
 * and a folder image, then scans. pairWatch connects a client whose listeners fill two shared
 * collections: data items keyed by URI path, and message paths. send clears the items, sends one
 * message path and lets await settle the device until the expected paths show up. The string,
 * flag, bytes and titles helpers then read the latest replies out of those items.
 */
package biz.valnonix.mdplayer.playback;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Environment;


import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.gmsmodels.WearTrackInfo;
import biz.valnonix.mdplayer.gmsmodels.WearTrackListInfo;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The watch is a device on the data layer: the test's client plays it, sending what the watch app
 * sends and reading the items and messages the phone's PlaybackService puts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceWatchTest {

    /**
     * Prefix joined to every DataMap key the helpers read, so callers pass only the short key such
     * as "metadata.title".
     */
    private static final String KEY = "biz.valnonix.mdplayer.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    /**
     * Latest DataMap for each data item path; send clears it, so each reply reflects only the last
     * message.
     */
    private final Map<String, DataMap> items = new HashMap<>();
    /**
     * Every message path received since pairing, never cleared, so a test can assert the full
     * sequence.
     */
    private final List<String> messages = new ArrayList<>();
    private GoogleApiClient watch;

    /**
     * The library must be scanned and the device settled before each test, since the service lists
     * tracks from the database.
     */
    @Before
    public void phoneWithALibrary() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        track("Rock/one.mp3", "One", "Band");
        track("Rock/two.mp3", "Two", "Band");
        track("Jazz/three.mp3", "Three", "Trio");
        // Gives the Rock folder artwork, so One and Two get images while Jazz's Three has none.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Music/Rock/folder.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MusicGrabberService.startScan();
        // Lets the scan finish before any test queries the library.
        device.settle();
    }

    private static void track(String path, String title, String artist) throws IOException {
        TestLibrary.song(path, title, artist, null, 180000);
    }

    /** The watch's companion app is on the phone; the watch app starts and calls the phone. */
    private PlaybackService pairWatch() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.google.android.wearable.app";
        // The companion package must be installed or the service ignores the watch;
        // withoutTheCompanionAppThePlayerDoesNotListen relies on its absence.
        shadowOf(app.getPackageManager()).installPackage(companion);
        watch = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        watch.connect();
        Wearable.DataApi.addListener(watch, events -> {
            for (DataEvent event : events) {
                // A later item with the same path replaces the earlier DataMap.
                items.put(event.getDataItem().getUri().getPath(), DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
            }
        });
        Wearable.MessageApi.addListener(watch, event -> messages.add(event.getPath()));
        // The launch message starts the service, which answers with a /state item before the
        // service instance is returned.
        send("/launch_phone_service", "/state");
        return device.service(PlaybackService.class);
    }

    /** Sends what the watch sends, and waits for the items or messages expected back (made off the main thread). */
    private void send(String path, String... expected) {
        items.clear();
        Wearable.MessageApi.sendMessage(watch, "phone", path, null);
        await(expected);
    }

    private void await(String... expected) {
        List<String> arrived = new ArrayList<>();
        // The i == 0 clause forces at least one settle, because containsAll of an empty list is
        // true; send("/volume_up") with no expected path therefore settles once. After 50 rounds
        // the loop gives up silently, so a missing reply only shows in the test's assertions.
        for (int i = 0; i < 50 && (i == 0 || !arrived.containsAll(Arrays.asList(expected))); i++) {
            device.settle();
            arrived.addAll(items.keySet());
            arrived.addAll(messages);
        }
    }

    private String string(String path, String key) {
        // Throws NullPointerException if no item arrived at that path.
        return items.get(path).getString(KEY + key);
    }

    private boolean flag(String key) {
        return items.get("/state").getBoolean(KEY + "state." + key);
    }

    private byte[] bytes(Asset asset) throws IOException {
        try (InputStream in = Wearable.DataApi.getFdForAsset(watch, asset).await().getInputStream()) {
            // Sizes the buffer from available() and asserts that a single read fills it, so the
            // whole asset must be readable at once.
            byte[] all = new byte[in.available()];
            assertEquals(all.length, in.read(all));
            return all;
        }
    }

    /** The titles of a list the phone put as serialized entries. */
    private List<String> titles(String path, String key) throws Exception {
        List<String> titles = new ArrayList<>();
        // Reads entries until the stream ends; any entry that is not a WearTrackInfo is cast to
        // WearTrackListInfo, so queue and playlist assets can share this helper.
        try (ObjectInputStream in = new ObjectInputStream(Wearable.DataApi.getFdForAsset(watch, items.get(path).getAsset(KEY + key)).await().getInputStream())) {
            while (true) {
                Object entry = in.readObject();
                titles.add(entry instanceof WearTrackInfo ? ((WearTrackInfo) entry).getTitle() : ((WearTrackListInfo) entry).getTitle());
            }
        } catch (EOFException end) {
            return titles;
        }
    }

    @Test
    public void theWatchLaunchStartsThePlayerWhichSendsItsStateAndTrack() throws Exception {
        // The phone played "One" from all music before.
        PlaybackStateSaver.saveTrackList(TrackListsManager.getAllMusicTrackList());
        // Saves one.mp3's id along with the all-music list, so the launched player restores One.
        PlaybackStateSaver.saveTrackId(DatabaseUtils.getTrackIdByPath(new File(Environment.getExternalStorageDirectory(), "Music/Rock").getPath(), "one.mp3"));
        pairWatch();
        await("/metadata");

        // Launching only prepares the restored track; it does not start playback.
        assertTrue(flag("is_prepared"));
        assertFalse(flag("is_playlist_empty"));
        assertFalse(flag("is_playing"));
        assertEquals("One", string("/metadata", "metadata.title"));
        assertEquals("Band", string("/metadata", "metadata.artist"));
        byte[] png = bytes(items.get("/metadata").getAsset(KEY + "metadata.artwork"));
        // Decoding the asset proves the artwork is a real image, not just some bytes.
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    @Test
    public void withoutTheCompanionAppThePlayerDoesNotListen() {
        device.service(PlaybackService.class);
        watch = new GoogleApiClient.Builder(app).addApi(Wearable.API).build();
        watch.connect();
        // Any event would put an entry, so an empty map proves the service put nothing.
        Wearable.DataApi.addListener(watch, events -> items.put("any", null));
        send("/play_pause");
        assertFalse(device.service(PlaybackService.class).isPlaying());
        assertTrue(items.isEmpty());
    }

    @Test
    public void theWatchControlsThePlayer() throws Exception {
        PlaybackService phone = pairWatch();
        send("/play_pause", "/state");
        assertTrue(phone.isPlaying());
        assertTrue(flag("is_playing"));
        // All music is in title order: One, Three, Two.
        send("/next", "/metadata");
        assertEquals("Three", string("/metadata", "metadata.title"));
        send("/prev", "/metadata");
        assertEquals("One", string("/metadata", "metadata.title"));
        // The position is zero-based: index 2 of One, Three, Two is Two.
        send("/to_play_pos/2", "/metadata");
        assertEquals("Two", string("/metadata", "metadata.title"));

        send("/toggle_favorite", "/state");
        assertTrue(flag("favorite"));
        assertTrue(flag("has_favorites"));
        send("/toggle_repeat", "/state");
        // One toggle from the start state gives LOOP_ALL.
        assertEquals(AbstractPlaybackList.LOOP_ALL, items.get("/state").getInt(KEY + "state.repeat_mode"));
        send("/toggle_shuffle", "/state");
        assertTrue(flag("shuffle_on"));

        AudioManager audio = (AudioManager) phone.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 makes each one-step change visible: 5 to 6, then back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        send("/volume_up");
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        send("/volume_down");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        send("/play_pause", "/state");
        assertFalse(phone.isPlaying());
        assertFalse(flag("is_playing"));
    }

    @Test
    public void theWatchGetsTheQueueThePlaylistsAndTheirThumbnails() throws Exception {
        pairWatch();
        send("/play_pause", "/state");
        send("/request_queue", "/queue");
        // One is first in the queue, so the position is 0.
        assertEquals(0, items.get("/queue").getInt(KEY + "queue.play_pos"));
        assertEquals("[One, Three, Two]", titles("/queue", "queue.list_data").toString());
        // No expected path is passed, so await settles only once; Three at index 1 has no artwork,
        // and the phone puts no thumbnail.
        send("/request_track_thumbnail/1");
        // Three has no artwork; Two has its folder's.
        assertNull(items.get("/track/thumbnail"));
        send("/request_track_thumbnail/2", "/track/thumbnail");
        // The reply echoes the requested position so the watch can match it to its row.
        assertEquals(2, items.get("/track/thumbnail").getInt(KEY + "track.thumbnail.pos"));
        assertTrue(bytes(items.get("/track/thumbnail").getAsset(KEY + "track.thumbnail")).length > 0);

        send("/request_playlists", "/playlists");
        // Playlists are ordered All music, Jazz, Rock, so index 2 below is Rock.
        assertEquals("[All music, Jazz, Rock]", titles("/playlists", "playlist.list_data").toString());
        send("/request_playlist_thumbnail/2", "/playlist/thumbnail");
        assertEquals(2, items.get("/playlist/thumbnail").getInt(KEY + "playlist.thumbnail.pos"));
        // Index 7 is past the three playlists, so no item comes back.
        send("/request_playlist_thumbnail/7");
        assertNull(items.get("/playlist/thumbnail"));

        send("/voice_search/Two", "/search");
        assertEquals(1, items.get("/search").getInt(KEY + "search.track_list_size"));
        assertEquals("[Two]", titles("/search", "search.list_data").toString());

        // Shown by file name, the watch searches file names (any word) and gets them as titles.
        MDPlayerPreferences.saveTrackDisplayOption(MDPlayerPreferences.TrackDisplayOption.filename);
        // Each word matches on its own: "two" finds two.mp3 and "three" finds three.mp3, returned
        // as names without extension.
        send("/voice_search/two three", "/search");
        assertEquals("[three, two]", titles("/search", "search.list_data").toString());
        send("/request_metadata", "/metadata");
        assertEquals("one", string("/metadata", "metadata.title"));
        // In file-name mode the metadata carries no artist.
        assertNull(string("/metadata", "metadata.artist"));
    }

    @Test
    public void theWatchStartsAPlaylistOrASearchResult() throws Exception {
        PlaybackService phone = pairWatch();
        send("/request_playlists", "/playlists");
        // Index 1 is Jazz, whose only track is Three.
        send("/start_playlist/1", "/metadata");
        assertTrue(phone.isPlaying());
        assertEquals("Three", string("/metadata", "metadata.title"));
        // Makes Three the only favorite, which the favorites playlist below relies on.
        send("/toggle_favorite", "/state");

        send("/voice_search/Two", "/search");
        send("/play_from_search/0", "/metadata");
        assertEquals("Two", string("/metadata", "metadata.title"));
        // Playing from a search result queues only that result.
        assertEquals(1, PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList().size());

        send("/start_favorites_playlist", "/metadata");
        assertEquals("Three", string("/metadata", "metadata.title"));
        ContentValues played = new ContentValues();
        played.put("number_of_playbacks", 3);
        // Gives One the highest play count, so the most-listened playlist starts with it.
        app.getContentResolver().update(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, played, "title = ?", new String[] {"One"});
        send("/start_most_listening_playlist", "/metadata");
        assertEquals("One", string("/metadata", "metadata.title"));
        send("/request_metadata", "/metadata");
        assertEquals("One", string("/metadata", "metadata.title"));

        send("/request_playlists", "/playlists");
        // The Rock folder goes from the phone before the watch picks it.
        app.getContentResolver().delete(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, "name = ?", new String[] {"Rock"});
        // The deleted Rock row means index 2 from the earlier list no longer resolves, so the
        // phone replies with an error message instead of metadata.
        send("/start_playlist/2", "/error_playlist_start");
        // Exactly one message since pairing shows that no other message was sent before the error.
        assertEquals("[/error_playlist_start]", messages.toString());
        // A failed start leaves the current track unchanged.
        assertEquals("One", PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo().getTitle());
    }

    @Test
    public void thePlayerClosesTheWatchAppWhenItStops() {
        PlaybackService phone = pairWatch();
        send("/request_state", "/state");
        // The user swipes the app away.
        phone.onTaskRemoved(null);
        // Settling lets the service put its close item before the assertion.
        device.settle();
        assertNotNull(items.get("/close"));
    }
}
