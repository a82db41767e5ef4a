/*
 * Tests PreviewPlaybackActivity, which plays one audio file opened by another app through
 * ACTION_VIEW. The tests cover which URIs and files it refuses, playing and seeking, the end of
 * the file, and media keys. They also cover "Open in player", which moves playback into the main
 * app and can unhide a folder or add a source, and "Add to playlist". The last tests check that
 * leaving the preview resumes what the app played before. open makes sure the device exists and
 * the PlaybackService is running before it launches the preview, and the service field is what the
 * assertions read.
 */
package biz.valnonix.mdplayer.ui.screens.playback;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.playback.MediaButtonReceiverPreview;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AddToPlayListFragment;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewPlaybackActivityTest {

    /**
     * Created by open unless a test has already started the app through TestLibrary.start.
     */
    private Device device;
    private PlaybackService service;

    @Before
    public void library() {
        // The standard test library is in place before each test; Jazz/late.mp3 there is "Late
        // Walk" by "Trio", 45000 ms long.
        TestLibrary.standard();
    }

    @Test
    public void opensTheFileAndPlaysIt() {
        PreviewPlaybackActivity preview = open(file("Jazz/late.mp3"));

        assertTrue(device.texts().containsAll(asList("Late Walk", "Trio", "Add to playlist", "Open in player")));
        assertTrue(service.isPlaying());
        assertEquals(45000, service.getDuration());
        assertTrue(preview.findViewById(R.id.preview_action_button_open_in_player).isEnabled());
    }

    @Test
    public void otherSchemesARefusedPermissionAndUnreadableFilesCloseIt() throws Exception {
        open(Uri.parse("http://example.com/song.mp3"));
        // A scheme other than file or content gives a toast and finishes the activity, so no
        // activity is left on top.
        assertEquals("Cannot open this file", ShadowToast.getTextOfLatestToast());
        assertEquals(null, device.top());

        // With the permission refused, the preview closes without playing.
        device.denyPermissions();
        open(file("Jazz/late.mp3"));
        assertEquals(null, device.top());
        assertFalse(service.isPlaying());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reset because the earlier case left the same toast text behind, and the next assertion
        // must see a new toast.
        ShadowToast.reset();
        // A one-byte file is not readable audio, so the preview refuses it.
        Files.write(file("Jazz/notes.mp3").toPath(), new byte[] {1});
        open(file("Jazz/notes.mp3"));
        assertEquals("Cannot open this file", ShadowToast.getTextOfLatestToast());
        assertEquals(null, device.top());
    }

    @Test
    public void aFileUnderANomediaFolderCanOnlyBePlayed() throws Exception {
        File hidden = TestLibrary.song("Secret/Inner/s.mp3", "Secret", "Nobody", "Noise", 20000);
        // The .nomedia file is in "Secret", a parent of the file's folder. The file still plays,
        // but the action buttons are hidden.
        assertTrue(new File(file("Secret"), ".nomedia").createNewFile());
        open(hidden);

        assertTrue(service.isPlaying());
        assertEquals(View.GONE, device.top().findViewById(R.id.preview_action_buttons_layout).getVisibility());
    }

    @Test
    public void aContentUriIsReadThroughTheResolver() {
        Uri uri = Uri.parse("content://com.example.files/audio/7");
        // The metadata and the 20000 ms media info are registered for the DataSource built from
        // this URI, so Robolectric's retriever and player return them when the app reads the URI.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Shared Song");
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(20000, 0));
        open(uri);

        assertTrue(device.texts().contains("Shared Song"));
        assertTrue(service.isPlaying());
    }

    @Test
    public void playPauseSeekAndTheEndOfTheFile() {
        PreviewPlaybackActivity preview = open(file("Jazz/late.mp3"));
        device.tap("btn_pause_playback_preview");
        assertFalse(service.isPlaying());
        device.tap("btn_pause_playback_preview");
        assertTrue(service.isPlaying());

        drag(preview.findViewById(R.id.seekbar_progress_preview), 0.5f);
        // Half of 45000 ms is 22500, checked within 1000 ms.
        assertEquals(22500, service.getCurrentPosition(), 1000);

        // 25000 ms is more than the 22500 ms left, so the file ends: playback stops, and both the
        // position and the bar return to 0.
        device.advance(25000);
        assertFalse(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
        assertEquals(0, ((SeekBar) preview.findViewById(R.id.seekbar_progress_preview)).getProgress());

        // Both keys toggle: PLAY_PAUSE resumes and HEADSETHOOK pauses.
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.isPlaying());
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(service.isPlaying());
    }

    @Test
    public void openInPlayerGoesOnInTheFolderOfTheFile() {
        open(file("Jazz/late.mp3"));
        device.tap("Open in player");

        assertTrue(device.top() instanceof MainFragmentHolderActivity);
        assertTrue(fragment() instanceof PlaybackFragment);
        // Playback moves to the file's folder list, Jazz, at the same track.
        assertEquals(TestLibrary.listId("Jazz"), PlaybackManager.getInstance().getCurrentTrackList().getId());
        assertEquals("Late Walk", PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo().getTitle());
        assertTrue(service.isPlaying());
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // Notification id 1's second action shows the pause icon, matching the playing state.
        assertEquals(R.drawable.btn_pause_notif, notification.actions[1].getIcon().getResId());
    }

    @Test
    public void openInPlayerShowsAHiddenFolderAgain() {
        File ring = TestLibrary.song("Ringtones/ring.mp3", "Ring", "Phone", "Tone", 3000);
        open(ring);
        // Before "Open in player", the ring's folder is among the hidden folders.
        assertTrue(DatabaseUtils.getHiddenFolders().contains(ring.getParent()));
        device.tap("Open in player");

        // Opening in the player removes the folder from the hidden list, says so in a toast, and
        // plays from its folder list.
        assertEquals("Folder " + ring.getParent() + " is no longer hidden", ShadowToast.getTextOfLatestToast());
        assertFalse(DatabaseUtils.getHiddenFolders().contains(ring.getParent()));
        assertEquals("Ring", PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo().getTitle());
        assertEquals(TestLibrary.listId("Ringtones"), PlaybackManager.getInstance().getCurrentTrackList().getId());
    }

    @Test
    public void openInPlayerAddsAFolderOutsideTheChosenSources() {
        MDPlayerPreferences.saveMusicCustomSourcesEnabled(true);
        // A source whose name only begins the folder's name does not hold it.
        TestLibrary.song("Nest/bird.mp3", "Bird", "Band", "Nest", 3000);
        // The sources become Jazz and Nest; Nested/morning.mp3 is outside both, so it is not in
        // the library yet (trackId gives -1).
        DatabaseUtils.updateSourceFolders(new HashSet<>(asList(file("Jazz").getPath(), file("Nest").getPath())),
                DatabaseUtils.getSourceFolders());
        open(file("Nested/morning.mp3"));
        assertEquals(-1, TestLibrary.trackId("Morning"));
        device.tap("Open in player");

        assertEquals("Folder " + file("Nested") + " added to the music sources", ShadowToast.getTextOfLatestToast());
        assertTrue(DatabaseUtils.getSourceFolders().contains(file("Nested").getPath()));
        assertEquals("Morning", PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo().getTitle());
        assertEquals(TestLibrary.listId("Nested"), PlaybackManager.getInstance().getCurrentTrackList().getId());
        assertTrue(fragment() instanceof PlaybackFragment);
    }

    @Test
    public void addToPlaylistComesBackToThePreviewWhichBackThenEnds() {
        open(file("Jazz/late.mp3"));
        TestLibrary.playlist("Road Mix", "Morning");
        device.tap("Add to playlist");
        assertTrue(fragment() instanceof AddToPlayListFragment);
        device.tap("Road Mix");
        device.tap("action_apply");

        // The added track goes after the existing entry, at order 1, and control returns to the
        // preview, which keeps playing.
        assertEquals(asList("0 Morning", "1 Late Walk"), TestLibrary.tracksOf("Road Mix"));
        assertTrue(device.top() instanceof PreviewPlaybackActivity);
        assertTrue(service.isPlaying());

        // Back from the preview closes it and stops its playback.
        device.back();
        assertEquals(null, device.top());
        assertFalse(service.isPlaying());
    }

    @Test
    public void leavingResumesWhatPlayedBefore() {
        device = TestLibrary.start();
        // Playing the "Opera" list makes "Death on Two Legs" the prepared track before the preview
        // takes over the service.
        device.hold("Opera");
        device.tap("Play");
        service = device.service(PlaybackService.class);
        assertTrue(service.isPlaying());

        open(file("Jazz/late.mp3"));
        assertEquals("Late Walk", service.getPreparedTrackInfo().getTitle());
        device.back();
        // Checked after the clock moves 600 ms: leaving by back brings the earlier track back,
        // playing.
        device.advance(600);
        assertTrue(service.isPlaying());
        assertEquals("Death on Two Legs", service.getPreparedTrackInfo().getTitle());

        open(file("Jazz/late.mp3"));
        // Leaving by home resumes it the same way.
        device.home();
        device.advance(600);
        assertTrue(service.isPlaying());
        assertEquals("Death on Two Legs", service.getPreparedTrackInfo().getTitle());
    }

    @Test
    public void addToPlaylistWhileTheAppIsOpenAndThenBackResumesWhatPlayedBefore() {
        // This test does not set service itself; open does (see its body).
        device = TestLibrary.start();
        device.hold("Opera");
        device.tap("Play");
        TestLibrary.playlist("Road Mix", "Morning");
        open(file("Jazz/late.mp3"));
        device.tap("Add to playlist");
        device.tap("Road Mix");
        device.tap("action_apply");
        assertEquals(asList("0 Morning", "1 Late Walk"), TestLibrary.tracksOf("Road Mix"));

        device.back();
        device.advance(600);
        assertTrue(service.isPlaying());
        assertEquals("Death on Two Legs", service.getPreparedTrackInfo().getTitle());
    }

    private static File file(String path) {
        // Paths are relative to the Music folder of external storage, where the standard library
        // lives.
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC), path);
    }

    private PreviewPlaybackActivity open(File file) {
        return open(Uri.fromFile(file));
    }

    /** The system's VIEW of an audio file from another app; the app's service is up. */
    private PreviewPlaybackActivity open(Uri uri) {
        if (device == null) {
            device = new Device();
        }
        // The service is running before the preview launches, which the class overview calls the
        // app's service being up.
        service = device.service(PlaybackService.class);
        device.settle();
        // An explicit class with ACTION_VIEW and type audio/mpeg, matching what the system would
        // deliver.
        return device.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg")
                .setClass(RuntimeEnvironment.getApplication(), PreviewPlaybackActivity.class));
    }

    private Object fragment() {
        return ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A finger down on the bar at that fraction of its length, and up again. */
    private void drag(SeekBar bar, float fraction) {
        // x is in the bar's own coordinates because the events go to the bar directly; down, move
        // and up share the same time and point, so the gesture is a tap at that fraction.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        device.settle();
    }

    /** A media key as the system hands it to the preview's media-button receiver. */
    private void mediaButton(int keyCode) {
        // The system hands the key to the receiver the session named (Robolectric would hand a
        // broadcast to every receiver with a matching filter).
        new MediaButtonReceiverPreview().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        // Runs work the receiver queued before the test reads the service state.
        device.settle();
    }
}
