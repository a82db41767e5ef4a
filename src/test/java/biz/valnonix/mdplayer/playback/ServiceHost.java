package biz.valnonix.mdplayer.playback;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.session.ISessionCallback;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.media.session.MediaSessionCompat;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.host.Device;
import biz.valnonix.mdplayer.host.TestLibrary;
import biz.valnonix.mdplayer.models.TrackList;

import static org.robolectric.Shadows.shadowOf;

/**
 * Small tracks in the device's music folder, PlaybackService started as LauncherActivity starts
 * it, and the system's side of the service: its notification, audio focus and media session.
 */
public class ServiceHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final Device device = new Device();

    public static File file(String path) {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC + "/" + path);
    }

    /** A track whose tags and duration the media framework reads. */
    public static File track(String path, String title, String artist, String album, String genre) throws IOException {
        Map<Integer, String> tags = new HashMap<>();
        tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        tags.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        tags.put(MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        return TestLibrary.song(file(path), tags, 60000);
    }

    /** Three tracks of one minute, in title order: Alpha, Bravo, Charlie. */
    public static void album() throws IOException {
        track("Album/1.mp3", "Alpha", "Artist", "Album", "Rock");
        track("Album/2.mp3", "Bravo", "Artist", "Album", "Rock");
        track("Album/3.mp3", "Charlie", "Artist", "Album", "Rock");
    }

    /** A file whose tags read but whose audio the decoder refuses. */
    public static void damage(File file) {
        for (String source : new String[] {file.getPath(), Uri.fromFile(file).toString()}) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException("Prepare failed"));
        }
    }

    /** Starts the service as LauncherActivity does and waits for the library scan it starts. */
    public PlaybackService start() {
        int scans = scans();
        app.startService(new Intent(app, PlaybackService.class));
        device.settle();
        long end = System.currentTimeMillis() + 60000;
        while (scans() == scans && System.currentTimeMillis() < end) {
            device.settle();
        }
        return device.service(PlaybackService.class);
    }

    /** The library scans the device has finished so far. */
    public int scans() {
        int finished = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (MusicGrabberService.SCAN_FINISHED.equals(intent.getAction())
                    || MusicGrabberService.SCAN_FIRST_FINISHED.equals(intent.getAction())) {
                finished++;
            }
        }
        return finished;
    }

    /** Plays a list as the library screens do. */
    public void play(TrackList list) {
        PlaybackManager.getInstance().setCurrentPlaybackList(list);
        send(new Intent(PlaybackService.ACTION_PLAYBACK_LIST_CHANGED));
    }

    public void send(Intent intent) {
        app.sendBroadcast(intent);
        device.settle();
    }

    /** The title of the queue's current track. */
    public static String current() {
        return PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo().getTitle();
    }

    /** The playback notification the status bar shows, or null. */
    public Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /** A change of audio focus, as the system gives it to the last requester. */
    public void focus(int change) {
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
                .onAudioFocusChange(change);
        device.advance(3000);
    }

    /** The service's media session. */
    public static MediaSessionCompat session(PlaybackService service) {
        return (MediaSessionCompat) get(PlaybackService.class, service, "mMediaSession");
    }

    /** The session's callback binder, through which the system's media controllers reach it. */
    public static ISessionCallback controller(PlaybackService service) {
        return (ISessionCallback) get(MediaSession.class, session(service).getMediaSession(), "mCbStub");
    }

    static Object get(Class<?> cls, Object object, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> cls, Object object, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
