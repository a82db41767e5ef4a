package biz.valnonix.mdplayer.ui.screens.library;

import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;


import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;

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
        return TestLibrary.song(path, title, artist, genre, HOUR);
    }

    /** Launches the app and waits until the library shows the given text (the first scan is done). */
    public static Device start(String shown) throws ReflectiveOperationException {
        Device device = TestLibrary.start();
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
