package biz.valnonix.mdplayer.ui.screens.preferences;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import biz.valnonix.mdplayer.database.MusicGrabberService;

import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.ui.screens.LauncherActivity;

/** The settings tests' start: a few tracks in the music folder, the app launched and agreed to. */
final class OpenSettings {

    private OpenSettings() {
    }

    /** The device's music folder (each test has its own storage). */
    static File music() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
    }

    /** A small file under the music folder that the device reads with the given title. */
    static File track(String path, String title) throws IOException {
        return TestLibrary.song(new File(music(), path), title, null, null, 1000);
    }

    /** The library's root screen after the first launch, with tracks in folders A, B and B/C. */
    static Device library() throws IOException {
        track("A/a.mp3", "Song A");
        track("B/b.mp3", "Song B");
        track("B/C/c.mp3", "Song C");
        Device device = new Device();
        device.launch(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        device.scroll();
        device.tap("Accept");
        scanned(device);
        return device;
    }

    /** Lets the device run until the library scans the app started have finished. */
    static void scanned(Device device) {
        ExecutorService scans = ReflectionHelpers.getStaticField(MusicGrabberService.class, "mExecutor");
        for (int i = 0; i < 3; i++) {
            device.settle();
            try {
                scans.submit(() -> { }).get();
            } catch (InterruptedException | ExecutionException e) {
                throw new AssertionError(e);
            }
        }
        device.settle();
    }

    /** The settings screen, opened from the library's menu. */
    static Device settings() throws IOException {
        Device device = library();
        device.tap("More options");
        device.tap("Settings");
        return device;
    }

    /** One column of the rows under the uri. */
    static List<String> column(Uri uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        return values;
    }
}
