/*
 * Builds the device state for library tests and lets them wait for scans. The constructor
 * registers a receiver that appends each scan-finished action to scans. The audio overloads write
 * a small file and register its tags and duration with MediaTags. launch presets the consent
 * preferences before starting the launcher. awaitScan alternates device settling with a wait on
 * the scanner's executor, and column reads one provider column for assertions.
 */
package biz.valnonix.mdplayer.database;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;


import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.MediaTags;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;

/** The library tests' device: music files with their tags, the app launched past its consent, scans awaited. */
public class LibraryFixture {

    public final Application app = RuntimeEnvironment.getApplication();
    public final File music = new File(Environment.getExternalStorageDirectory(), "Music");
    public final List<String> scans = new ArrayList<>();
    public final Device device = new Device();

    public LibraryFixture() {
        // Both the first-scan and the later scan-finished actions are recorded, in arrival order.
        IntentFilter filter = new IntentFilter(MusicGrabberService.SCAN_FINISHED);
        filter.addAction(MusicGrabberService.SCAN_FIRST_FINISHED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans.add(intent.getAction());
            }
        }, filter);
    }

    /** A small file under Music that the media framework reads with the given tags. */
    public File audio(String path, String mimeType, String title, long duration) throws IOException {
        return audio(new File(music, path), tags(mimeType, title), duration);
    }

    public static Map<Integer, String> tags(String mimeType, String title) {
        Map<Integer, String> tags = new HashMap<>();
        tags.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mimeType);
        // A null title leaves the key out, so the track is registered without a title.
        if (title != null) {
            tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        }
        return tags;
    }

    public File audio(String path, Map<Integer, String> tags, long duration) throws IOException {
        return audio(new File(music, path), tags, duration);
    }

    public File audio(File file, Map<Integer, String> tags, long duration) throws IOException {
        // The duration is also written into the given map as a string, so the caller's map ends up
        // holding it.
        tags.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file's bytes are just its name; the tags and duration registered below are what
            // it is described by.
            out.write(file.getName().getBytes());
        }
        MediaTags.register(file, tags, duration);
        return file;
    }

    /** Launches the app from the launcher, the consent already answered, and waits for its scan. */
    public void launch() {
        // commit writes synchronously, so both flags are stored before the launcher reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("FIRST_LAUNCH", false).putBoolean("AGREEMENT_ANSWER_RECEIVED", true).commit();
        device.launch(new Intent(app, LauncherActivity.class));
        awaitScan();
    }

    public void scan() {
        MusicGrabberService.startScan();
        awaitScan();
    }

    /** Runs the device until the scans it started have run: the scanner's single thread has nothing left. */
    public void awaitScan() {
        device.settle();
        try {
            // Waiting on an empty task works because the single thread runs tasks in order: once
            // it runs, every scan queued before it has finished.
            scanner().submit(() -> { }).get();
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
            // A failed or interrupted wait fails the test.
            throw new AssertionError(e);
        }
        // Settling again delivers what the finished scan posted, such as its broadcasts.
        device.settle();
    }

    /** The single thread the scanner runs its scans on. */
    public static ExecutorService scanner() {
        try {
            // The executor is a private static field, read by reflection; get(null) works because
            // the field is static.
            Field executor = MusicGrabberService.class.getDeclaredField("mExecutor");
            executor.setAccessible(true);
            return (ExecutorService) executor.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** One column of the rows a provider path answers, sorted. */
    public String column(String path, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://" + MusicLibraryProvider.AUTHORITY + "/" + path), null, null, null, null)) {
            while (cursor.moveToNext()) {
                // getColumnIndexOrThrow fails on a missing column instead of returning -1.
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        // Sorting makes the result independent of the provider's row order, so tests can compare
        // it with a fixed string such as "[a, b]".
        Collections.sort(values);
        return values.toString();
    }
}
