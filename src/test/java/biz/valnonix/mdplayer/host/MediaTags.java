package biz.valnonix.mdplayer.host;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.framebody.AbstractFrameBodyTextInfo;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The device's media framework under Robolectric, which decodes nothing: reads the real tags of an
 * audio file with jaudiotagger (and its embedded cover picture) and registers them with the
 * MediaMetadataRetriever and MediaPlayer shadows, under the path and the file: URI the app opens it by.
 */
public final class MediaTags {

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("flac", "audio/flac");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("m4a", "audio/mp4");
        MIME_TYPES.put("wav", "audio/x-wav");
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    private MediaTags() {
    }

    /** Registers what the framework reads from the file; a file it cannot read gets nothing. */
    public static boolean register(File file) {
        String name = file.getName();
        String mimeType = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        if (mimeType == null) {
            return false;
        }
        AudioFile audio;
        try {
            audio = AudioFileIO.read(file);
        } catch (Exception e) {
            return false;
        }
        AudioHeader header = audio.getAudioHeader();
        Map<Integer, String> values = new HashMap<>();
        values.put(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mimeType);
        long duration = Math.round(header.getPreciseTrackLength() * 1000);
        long bitRate = header.getBitRateAsNumber();
        if (header instanceof MP3AudioHeader) {
            MP3AudioHeader mp3 = (MP3AudioHeader) header;
            if ("Layer 3".equals(mp3.getMpegLayer()) && mp3.getNumberOfFrames() != mp3.getNumberOfFramesEstimate()) {
                // The frame count comes from the file's Xing, Info or VBRI header: jaudiotagger times it by
                // 1152 samples in a stereo MPEG-2 or 2.5 file too, whose Layer III frames hold 576 (and
                // divides a VBR file's size by that length for its bit rate).
                int samples = "MPEG-1".equals(mp3.getMpegVersion()) ? 1152 : 576;
                duration = Math.round(mp3.getNumberOfFrames() * samples * 1000.0 / mp3.getSampleRateAsNumber());
                bitRate = Math.round(bitRate * mp3.getPreciseTrackLength() * 1000 / duration);
            }
        }
        values.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        values.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(bitRate * 1000));
        Tag tag = audio.getTag();
        if (tag != null && tag.getFirstArtwork() != null) {
            for (String source : sources(file)) {
                DeviceMediaRetriever.addEmbeddedPicture(DataSource.toDataSource(source), tag.getFirstArtwork().getBinaryData());
            }
        }
        if (tag != null) {
            put(values, MediaMetadataRetriever.METADATA_KEY_TITLE, tag, FieldKey.TITLE);
            put(values, MediaMetadataRetriever.METADATA_KEY_ARTIST, tag, FieldKey.ARTIST);
            put(values, MediaMetadataRetriever.METADATA_KEY_ALBUM, tag, FieldKey.ALBUM);
            String genre = genre(tag);
            if (genre != null) {
                values.put(MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
            }
            put(values, MediaMetadataRetriever.METADATA_KEY_COMPOSER, tag, FieldKey.COMPOSER);
            put(values, MediaMetadataRetriever.METADATA_KEY_YEAR, tag, FieldKey.YEAR);
            put(values, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, tag, FieldKey.TRACK);
            String total = first(tag, FieldKey.TRACK_TOTAL);
            if (total != null && values.containsKey(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER)) {
                values.put(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
                        values.get(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER) + "/" + total);
            }
        }
        register(file, values, duration);
        return true;
    }

    /** Registers the given metadata for the file, as the framework would read it. */
    public static void register(File file, Map<Integer, String> values, long duration) {
        for (String source : sources(file)) {
            for (Map.Entry<Integer, String> entry : values.entrySet()) {
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), entry.getKey(), entry.getValue());
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        }
    }

    /** The path and the file: URIs the app opens a file by. */
    private static String[] sources(File file) {
        return new String[] {file.getPath(), Uri.fromFile(file).toString(), "file://" + file.getPath()};
    }

    private static void put(Map<Integer, String> values, int key, Tag tag, FieldKey field) {
        String value = first(tag, field);
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * The genre as the tag holds it, which is what a device's retriever gives: for ID3v2 the text
     * of the TCON frame as written (a numeric genre stays "17" or "(17)"), where the tag library
     * would turn it into a name.
     */
    private static String genre(Tag tag) {
        if (tag instanceof AbstractID3v2Tag) {
            AbstractID3v2Frame frame = ((AbstractID3v2Tag) tag).getFirstField(tag instanceof ID3v22Tag ? "TCO" : "TCON");
            String text = frame != null && frame.getBody() instanceof AbstractFrameBodyTextInfo
                    ? ((AbstractFrameBodyTextInfo) frame.getBody()).getFirstTextValue() : null;
            return text == null || text.isEmpty() ? null : text;
        }
        return first(tag, FieldKey.GENRE);
    }

    private static String first(Tag tag, FieldKey field) {
        try {
            String value = tag.getFirst(field);
            return value == null || value.isEmpty() ? null : value;
        } catch (Exception e) {
            return null;
        }
    }
}
