/*
 * Drives the app's media browser service the way a car head unit would, under Robolectric. Each
 * test may first write a small music library, then binds the service through a context that
 * reports a chosen package and subscribes to browse nodes. It then sends play, search and
 * custom-action commands straight into the session's callback binder. Results are read back from
 * the controller's playback state and, by reflection, from the queue and metadata the session last
 * published. Device.settle() runs between every command and every read, because connecting,
 * loading children and starting playback all finish asynchronously.
 */
package biz.valnonix.mdplayer.playback.androidauto;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.media.session.ISessionCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The car (Android Auto) is the host: it connects to the browser service from its own package,
 * browses the tree, and sends its commands to the service's session as the system does.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserServiceTest {

    /**
     * Package name the car host connects as; each command also passes it as the caller package.
     */
    private static final String GEARHEAD = "com.google.android.projection.gearhead";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared helper whose settle() is called after every asynchronous step.
     */
    private final Device device = new Device();
    /**
     * Slot 0 is set by onConnected and slot 1 by onConnectionFailed. A new test instance starts
     * with both false, but later connect calls in the same test write the same slots, so each
     * check must come right after the connect it concerns.
     */
    private final boolean[] connected = new boolean[2];

    /**
     * Every track gets the fixed duration of 180000 ms (three minutes); the null argument is
     * passed on as is.
     */
    private File track(String path, String title, String artist) throws IOException {
        return TestLibrary.song(path, title, artist, null, 180000);
    }

    /**
     * Grants storage permission first, because without it the service reports an error instead of
     * browsing. Writes two tracks under Rock and one under Jazz, plus an 8x8 JPEG named folder.jpg
     * beside the Rock tracks.
     */
    private void library() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        track("Rock/one.mp3", "One", "Band");
        track("Rock/two.mp3", "Two", "Band");
        track("Jazz/three.mp3", "Three", "Trio");
        // The Music/Rock directory must already exist from the track calls above, since
        // FileOutputStream creates no parent directories.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "Music/Rock/folder.jpg"))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The car binds the browser service from its package; the service binds PlaybackService. */
    private MediaBrowserCompat connect(String pkg) {
        // Makes the test uid own both the app and the car package, so the package the wrapper
        // below reports matches the calling uid when the service checks it.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName(), pkg);
        ComponentName name = new ComponentName(app, MediaBrowserService.class);
        // Wrapper context whose only change is the package name the browser reports.
        Context car = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return pkg;
            }
        };
        // The callback only marks the connected array; no root hints are passed.
        MediaBrowserCompat browser = new MediaBrowserCompat(car, name, new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }

            @Override
            public void onConnectionFailed() {
                connected[1] = true;
            }
        }, null);
        // connect() is asynchronous, so settling lets the bind and its callback finish before the
        // browser is returned, and callers can check isConnected() at once.
        browser.connect();
        device.settle();
        return browser;
    }

    /**
     * Subscribes to a parent id and returns its children's titles, with "/" appended to browsable
     * ones; for example, the root gives "[Folders and playlists/]". The callback replaces the
     * caller's list each time it fires, and the subscription is never removed, so a later change
     * notified by the service refills the same list. If no children arrive during settle, the
     * list's earlier contents are read.
     */
    private List<String> children(MediaBrowserCompat browser, String parent, List<MediaItem> items) {
        browser.subscribe(parent, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                items.clear();
                items.addAll(children);
            }
        });
        device.settle();
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            titles.add(item.getDescription().getTitle() + (item.isBrowsable() ? "/" : ""));
        }
        return titles;
    }

    private MediaSessionCompat session() {
        // Reads the service's private session field by reflection; device.service must find the
        // running service instance.
        return ReflectionHelpers.getField(device.service(MediaBrowserService.class), "mSession");
    }

    /** The car's command as the system hands it to the session's callback binder. */
    private ISessionCallback command() {
        // mCbStub is the binder stub of the framework MediaSession. Calling it directly passes the
        // caller package, pid 0 and this uid, as a system dispatch would.
        return ReflectionHelpers.getField(session().getMediaSession(), "mCbStub");
    }

    /** What the session publishes to the car (the queue or the metadata). */
    private <T> T published(String field) {
        // mImpl is the compat session implementation, which keeps the last queue ("mQueue") and
        // metadata ("mMetadata") it set, the values a controller would receive.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session(), "mImpl"), field);
    }

    private PlaybackStateCompat state() {
        return session().getController().getPlaybackState();
    }

    /**
     * Maps each custom action's icon resource id back to its entry name, joined by single spaces
     * in the order the state lists them, for example "auto_ic_shuffle_off auto_ic_repeat_off
     * auto_ic_favor_off"; trim drops the trailing space.
     */
    private String customActionIcons() {
        StringBuilder icons = new StringBuilder();
        for (PlaybackStateCompat.CustomAction action : state().getCustomActions()) {
            icons.append(app.getResources().getResourceEntryName(action.getIcon())).append(' ');
        }
        return icons.toString().trim();
    }

    @Test
    public void theCarBrowsesTheLibraryAndPlaysAFolder() throws Exception {
        library();
        MediaBrowserCompat browser = connect(GEARHEAD);
        assertTrue(browser.isConnected());

        List<MediaItem> items = new ArrayList<>();
        // While there are no favorites and no play counts, the root holds a single browsable node.
        assertEquals("[Folders and playlists/]", children(browser, browser.getRoot(), items).toString());
        // The folders node lists All music first, then the folders alphabetically, none of them
        // browsable; items now holds these three, so index 2 is Rock.
        assertEquals("[All music, Jazz, Rock]", children(browser, "__folders_playlists__/", items).toString());
        assertEquals("android.resource://biz.valnonix.mdplayer/drawable/auto_ic_fp_all_music", items.get(0).getDescription().getIconUri().toString());
        assertEquals("android.resource://biz.valnonix.mdplayer/drawable/auto_ic_fp_folder", items.get(2).getDescription().getIconUri().toString());

        // Playing the Rock folder's id queues its two tracks, One and Two.
        command().onPlayFromMediaId(GEARHEAD, 0, Process.myUid(), items.get(2).getMediaId(), null);
        device.settle();

        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        List<MediaSessionCompat.QueueItem> queue = published("mQueue");
        assertEquals(2, queue.size());
        assertEquals("One", queue.get(0).getDescription().getTitle().toString());
        assertEquals("Band", queue.get(0).getDescription().getSubtitle().toString());
        Uri icon = queue.get(0).getDescription().getIconUri();
        // Queue icons are content URIs of the app's own provider, and reading one byte shows that
        // it serves data.
        assertEquals(MusicLibraryProvider.AUTHORITY, icon.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(icon)) {
            assertTrue(in.read() >= 0);
        }
        // The car is another app: the provider serving the icons is open to it.
        assertTrue(app.getPackageManager().resolveContentProvider(icon.getAuthority(), 0).exported);
        // The metadata follows once the artwork is loaded off the main thread.
        for (int i = 0; i < 50 && ((MediaMetadataCompat) published("mMetadata")).getString(MediaMetadataCompat.METADATA_KEY_TITLE) == null; i++) {
            // Gives up after 50 settles, after which the title assertion below fails.
            device.settle();
        }
        MediaMetadataCompat metadata = published("mMetadata");
        assertEquals("One", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void onlyTheCarItsSimulatorAndTheWatchMayConnect() throws Exception {
        // An unknown package is refused, so only the failure callback fires.
        connect("com.example.other");
        assertFalse(connected[0]);
        assertTrue(connected[1]);
        assertTrue(connect("com.google.android.mediasimulator").isConnected());
        assertTrue(connect("com.google.android.wearable.app").isConnected());
    }

    @Test
    public void favoritesAndMostPlayedAppearAtTheRootWhenTheyHaveTracks() throws Exception {
        library();
        MediaBrowserCompat browser = connect(GEARHEAD);
        List<MediaItem> root = new ArrayList<>();
        children(browser, browser.getRoot(), root);
        // Plays all three tracks so that a current track exists for the favorite action.
        command().onPlayFromMediaId(GEARHEAD, 0, Process.myUid(), "__all_music__", null);
        device.settle();
        assertEquals("auto_ic_shuffle_off auto_ic_repeat_off auto_ic_favor_off", customActionIcons());

        // Toggles favorite on the playing track; only the favor icon changes.
        command().onCustomAction(GEARHEAD, 0, Process.myUid(), "biz.valnonix.mdplayer.MBS_FAVORITE", null);
        device.settle();
        assertEquals("auto_ic_shuffle_off auto_ic_repeat_off auto_ic_favor_on", customActionIcons());
        // The car's open root is refreshed by the service.
        assertEquals(2, root.size());
        // root is the list passed to the first children() call. Its still-active subscription
        // refilled it, so index 1 is the new Favorites node.
        assertEquals("Favorites", root.get(1).getDescription().getTitle().toString());
        List<MediaItem> items = new ArrayList<>();

        ContentValues played = new ContentValues();
        played.put("number_of_playbacks", 3);
        // A null selection updates every track, giving all three a play count of 3, which makes
        // Most played appear.
        app.getContentResolver().update(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, played, null, null);
        assertEquals("[Folders and playlists/, Favorites, Most played]", children(browser, browser.getRoot(), items).toString());

        // Only the one track marked favorite is queued.
        command().onPlayFromMediaId(GEARHEAD, 0, Process.myUid(), "__favorites__", null);
        device.settle();
        assertEquals(1, ((List<?>) published("mQueue")).size());
    }

    @Test
    public void shuffleAndRepeatAreCustomActions() throws Exception {
        library();
        connect(GEARHEAD);
        command().onPlayFromMediaId(GEARHEAD, 0, Process.myUid(), "__all_music__", null);
        device.settle();

        // One press turns shuffle on and stores it in preferences.
        command().onCustomAction(GEARHEAD, 0, Process.myUid(), "biz.valnonix.mdplayer.MBS_SHUFFLE", null);
        device.settle();
        assertTrue(MDPlayerPreferences.getShuffleEnabled());
        // Repeat cycles off, then on, then loop over two presses; shuffle leaves the queue at all
        // three tracks.
        command().onCustomAction(GEARHEAD, 0, Process.myUid(), "biz.valnonix.mdplayer.MBS_REPEAT", null);
        device.settle();
        assertEquals("auto_ic_shuffle_on auto_ic_repeat_on auto_ic_favor_off", customActionIcons());
        command().onCustomAction(GEARHEAD, 0, Process.myUid(), "biz.valnonix.mdplayer.MBS_REPEAT", null);
        device.settle();
        assertEquals("auto_ic_shuffle_on auto_ic_repeat_loop auto_ic_favor_off", customActionIcons());
        assertEquals(3, ((List<?>) published("mQueue")).size());
    }

    @Test
    public void withoutStoragePermissionTheCarShowsWhy() {
        // No permission is granted here, so the service publishes an error state as soon as it
        // starts, with the message prefixed by "MDPlayer ".
        connect(GEARHEAD);
        assertEquals(PlaybackStateCompat.STATE_ERROR, state().getState());
        assertEquals("MDPlayer " + app.getString(R.string.playback_error_need_storage_permission), state().getErrorMessage().toString());
    }

    @Test
    public void anUnplayableTrackAnEmptyListAndAnEmptySearchAreErrors() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File broken = track("Rock/one.mp3", "One", "Band");
        // The shadow player throws for this track's file URI, so preparing it fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Uri.fromFile(broken).toString()), new IOException("bad file"));
        connect(GEARHEAD);

        command().onPlayFromMediaId(GEARHEAD, 0, Process.myUid(), "__all_music__", null);
        device.settle();
        assertEquals(app.getString(R.string.unable_to_play), state().getErrorMessage().toString());

        // No track is marked favorite, so the favorites list is empty.
        command().onPlayFromMediaId(GEARHEAD, 0, Process.myUid(), "__favorites__", null);
        device.settle();
        assertEquals(app.getString(R.string.playlist_empty), state().getErrorMessage().toString());

        Bundle extras = new Bundle();
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
        extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, "Nobody");
        // An artist-focused search for an artist absent from the library yields the empty-result
        // error.
        command().onPlayFromSearch(GEARHEAD, 0, Process.myUid(), "Nobody", extras);
        device.settle();
        assertEquals(app.getString(R.string.search_result_empty), state().getErrorMessage().toString());
    }

    @Test
    public void theCarPlaysFromAVoiceSearch() throws Exception {
        library();
        connect(GEARHEAD);
        Bundle extras = new Bundle();
        extras.putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE);
        extras.putString(MediaStore.EXTRA_MEDIA_ARTIST, "Trio");
        // A voice search with artist focus matches only the Trio track.
        command().onPlayFromSearch(GEARHEAD, 0, Process.myUid(), "Trio", extras);
        device.settle();

        assertEquals(PlaybackStateCompat.STATE_PLAYING, state().getState());
        List<MediaSessionCompat.QueueItem> queue = published("mQueue");
        assertEquals(1, queue.size());
        assertEquals("Three", queue.get(0).getDescription().getTitle().toString());
    }
}
