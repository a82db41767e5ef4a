package biz.valnonix.mdplayer.database;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.MediaTags;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MusicGrabberServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File music = new File(Environment.getExternalStorageDirectory(), "Music");
    private final List<String> broadcasts = new ArrayList<>();
    private Device device;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("FIRST_LAUNCH", false).putBoolean("AGREEMENT_ANSWER_RECEIVED", true).commit();
        IntentFilter filter = new IntentFilter(MusicGrabberService.SCAN_FINISHED);
        filter.addAction(MusicGrabberService.SCAN_FIRST_FINISHED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        device = new Device();
    }

    @Test
    public void firstScanFromLaunchFillsTheLibrary() throws IOException {
        audio("Album/01.mp3", "audio/mpeg", "One");
        audio("Album/Disc 2/02.flac", "audio/flac", null);
        audio("Album/notes.mp3", "text/plain", "Not audio");
        audio(".hidden/secret.mp3", "audio/mpeg", "Secret");
        audio("NoMedia/ignored.mp3", "audio/mpeg", "Ignored");
        new File(music, "NoMedia/.nomedia").createNewFile();
        audio("Ringtones/ring.mp3", "audio/mpeg", "Ring");

        device.launch(new Intent(app, LauncherActivity.class));
        awaitScan();

        assertEquals("[02, One]", column("tracks", "title"));
        assertEquals("[Disc 2, Album]", column("track_lists", "name"));
        assertEquals("[Ringtones]", column("hidden_folders", "name"));
        assertTrue(broadcasts.contains(MusicGrabberService.SCAN_FIRST_FINISHED));
    }

    @Test
    public void rescanSyncsChangedRemovedAndNewFiles() throws IOException {
        File changed = audio("Album/01.mp3", "audio/mpeg", "One");
        File removed = audio("Album/02.mp3", "audio/mpeg", "Two");
        File gone = audio("Old/03.mp3", "audio/mpeg", "Three");
        // Granted before, so no permission request keeps the auto-hiding on after the first scan.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.launch(new Intent(app, LauncherActivity.class));
        awaitScan();
        assertEquals("[One, Two, Three]", column("tracks", "title"));

        audio("Album/01.mp3", "audio/mpeg", "One (remaster)").setLastModified(changed.lastModified() + 60000);
        assertTrue(removed.delete() && gone.delete() && gone.getParentFile().delete());
        audio("Alarms/04.mp3", "audio/mpeg", "Four");
        scan();

        assertEquals("[One (remaster), Four]", column("tracks", "title"));
        assertEquals("[Album, Alarms]", column("track_lists", "name"));
        assertEquals("[]", column("hidden_folders", "name"));
        assertEquals("[" + MusicGrabberService.SCAN_FINISHED + "]", broadcasts.toString());
    }

    @Test
    public void hiddenFolderIsExcludedUntilShownAgain() throws IOException {
        audio("Album/01.mp3", "audio/mpeg", "One");
        audio("Other/02.mp3", "audio/mpeg", "Two");
        device.launch(new Intent(app, LauncherActivity.class));
        awaitScan();

        broadcasts.clear();
        DatabaseUtils.addFolderToHidden(1);
        awaitScan();
        assertEquals("[Two]", column("tracks", "title"));
        assertEquals("[1, 0]", column("track_lists", "excluded"));

        broadcasts.clear();
        DatabaseUtils.deleteFromHidden(java.util.Collections.singleton(1L));
        awaitScan();
        assertEquals("[One, Two]", column("tracks", "title"));
        assertEquals("[0, 0]", column("track_lists", "excluded"));
    }

    private void scan() {
        broadcasts.clear();
        MusicGrabberService.startScan();
        awaitScan();
    }

    private void awaitScan() {
        for (int i = 0; i < 100 && broadcasts.isEmpty(); i++) {
            device.settle();
        }
        device.settle();
    }

    private File audio(String path, String mimeType, String title) throws IOException {
        File file = new File(music, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(path.getBytes());
        }
        Map<Integer, String> tags = new HashMap<>();
        tags.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mimeType);
        if (title != null) {
            tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        }
        MediaTags.register(file, tags, 10000);
        return file;
    }

    private String column(String table, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(
                android.net.Uri.parse("content://" + MusicLibraryProvider.AUTHORITY + "/" + table),
                null, null, null, "_id")) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        return values.toString();
    }
}
