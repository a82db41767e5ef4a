package biz.valnonix.mdplayer.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Small input for tests: files in the device's music folder that the media framework reads as tagged audio. */
public final class Music {

    private Music() {
    }

    /** Music/<path>: a few bytes read as an mp3 at 128 kbps with these tags and this length. */
    public static File track(String path, String title, String artist, long durationMs) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC + "/" + path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3, 4});
        }
        Map<Integer, String> tags = new HashMap<>();
        tags.put(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        tags.put(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        tags.put(MediaMetadataRetriever.METADATA_KEY_ALBUM, file.getParentFile().getName());
        tags.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        tags.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        tags.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        MediaTags.register(file, tags, durationMs);
        return file;
    }

    /** Music/<folder>/folder.jpg, a plain picture the app takes as the folder's cover. */
    public static File cover(String folder) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC + "/" + folder + "/folder.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
