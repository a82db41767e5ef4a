package biz.valnonix.mdplayer.ui.screens.library;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.MediaTags;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;

import static org.junit.Assert.fail;

/**
 * The start of the library screens' tests: tracks laid into the device's music folder, then the
 * phone app launched from the launcher by a user who has already answered the consent dialog.
 */
public final class LibraryStart {

    /** Tracks an hour long: the app's end-of-track timers run on real time and outlive a test. */
    private static final long HOUR = 3600000;

    private LibraryStart() {
    }

    /** A small file under Music/ that the media framework reports with these tags (null: no tag). */
    public static File track(String path, String title, String artist, String genre) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Map<Integer, String> tags = new HashMap<>();
        tags.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        tags.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(HOUR));
        tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        tags.put(MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        tags.values().removeIf(value -> value == null);
        MediaTags.register(file, tags, HOUR);
        return file;
    }

    /** Launches the app and waits until the library shows the given text (the first scan is done). */
    public static Device start(String shown) throws ReflectiveOperationException {
        // A new process: no play queue and no timer is left from an earlier test in this JVM.
        Field queue = PlaybackManager.class.getDeclaredField("sInstance");
        queue.setAccessible(true);
        queue.set(null, null);
        Schedulers.shutdown();
        Schedulers.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("FIRST_LAUNCH", false).putBoolean("AGREEMENT_ANSWER_RECEIVED", true).commit();
        Device device = new Device();
        device.launch(new Intent(app, LauncherActivity.class));
        waitFor(device, shown);
        return device;
    }

    /** Lets the device run until the top window shows the text (a scan runs on its own thread). */
    public static void waitFor(Device device, String text) {
        long end = System.currentTimeMillis() + 30000;
        while (!device.texts().contains(text)) {
            if (System.currentTimeMillis() > end) {
                fail("Not shown: " + text + " (shown: " + device.texts() + ")");
            }
            device.settle();
        }
    }

    public static void menu(Device device, String item) {
        device.tap("More options");
        device.tap(item);
    }

    /** A long press; the app drops long presses within 500 ms of setting up a list. */
    public static void hold(Device device, String target) throws InterruptedException {
        Thread.sleep(600);
        device.hold(target);
    }

    public static long trackId(String title) {
        return column(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, "_id", "title=?", title).stream()
                .mapToLong(Long::parseLong).findFirst().orElse(-1);
    }

    public static long playlist(String name, String... titles) {
        long[] ids = new long[titles.length];
        for (int i = 0; i < titles.length; i++) {
            ids[i] = trackId(titles[i]);
        }
        return DatabaseUtils.addPlaylistToDatabase(name, ids).getId();
    }

    public static List<String> column(Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, selection, args.length == 0 ? null : args, "_id")) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        return values;
    }
}
