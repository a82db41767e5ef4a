/*
 * Holds the tags, file location and play statistics of one audio track. It is filled either from a
 * library database cursor row by buildFromCursor or from scanned TrackMetadata by
 * buildFromMetadata. The display getters for artist, composer, genre, album and year compare the
 * stored tag with the app's system_unknown string and return a localized placeholder when they
 * match. Because of that they read resources through MDPlayerApplication.getInstance(), so the
 * application instance must exist when they are called. The full path and file Uri are derived
 * from folder and file name at build time, while the extension-free name is derived lazily on
 * first request.
 */
package biz.valnonix.mdplayer.models;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.TrackMetadata;
import biz.valnonix.mdplayer.misc.MiscUtils;

import java.io.File;

import javax.annotation.Nullable;

public class TrackInfo {
    /**
     * Id given to tracks built by buildFromMetadata, which have no database row id.
     */
    public static final long ID_UNKNOWN = -1;
    private long mId;
    private long mFileSize;
    private String mFileName, mFolderPath, mFilePath, mTitle, mArtist,
            mComposer, mGenre, mAlbum, mYear, mCodec, mFileNameNoExtension;
    private int mBitRate, mNumberOfPlaybacks;
    private long mDuration;
    private boolean mIsFavorite;
    private Uri mFileUri;
    private int mTrackNumber;
    private boolean mHasArtwork;
    /**
     * Position inside a playlist; it stays 0 unless the cursor carried the order_in_playlist
     * column or setOrderInPlaylist is called.
     */
    private int mOrderInPlaylist;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public String getFolderPath() {
        return mFolderPath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Returns the raw tag unless it equals the system unknown string, in which case the localized
     * unknown composer label is returned; a null tag passes through as null because equals is
     * called on the resource string.
     */
    public String getComposer() {
        MDPlayerApplication app = MDPlayerApplication.getInstance();
        String unknownComposer = getString(app, R.string.unknown_composer);
        String systemUnknown = getSystemUnknownString(app);

        return systemUnknown.equals(mComposer) ? unknownComposer : mComposer;
    }

    public Uri getFileUri() {
        return mFileUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        MDPlayerApplication app = MDPlayerApplication.getInstance();
        String unknownArtist = getString(app, R.string.unknown_artist);
        String systemUnknown = getSystemUnknownString(app);

        return systemUnknown.equals(mArtist) ? unknownArtist : mArtist;
    }

    /**
     * Differs from getArtist only in the replacement: an artist tag equal to the system unknown
     * string becomes the various artists label instead of the unknown artist label.
     */
    public String getVaOnUnknownArtist() {
        MDPlayerApplication app = MDPlayerApplication.getInstance();
        String variousArtists = getString(app, R.string.various_artists);
        String systemUnknown = getSystemUnknownString(app);

        return systemUnknown.equals(mArtist) ? variousArtists : mArtist;
    }

    public String getGenre() {
        MDPlayerApplication app = MDPlayerApplication.getInstance();
        String unknownGenre = getString(app, R.string.unknown_genre);
        String systemUnknown = getSystemUnknownString(app);

        return systemUnknown.equals(mGenre) ? unknownGenre : mGenre;
    }

    public String getAlbum() {
        MDPlayerApplication app = MDPlayerApplication.getInstance();
        String unknownAlbum = getString(app, R.string.unknown_album);
        String systemUnknown = getSystemUnknownString(app);

        return systemUnknown.equals(mAlbum) ? unknownAlbum : mAlbum;
    }

    /**
     * Returns null instead of a placeholder when the album tag equals the system unknown string,
     * so callers can tell a real album name from a missing one.
     */
    @Nullable
    public String getNullableAlbum() {
        String systemUnknown = getSystemUnknownString(MDPlayerApplication.getInstance());

        if (systemUnknown.equals(mAlbum)) {
            return null;
        }

        return mAlbum;
    }

    private String getString(Context context, int id) {
        return context.getString(id);
    }

    /**
     * The marker stored for missing tags; every placeholder getter compares its field against this
     * resource string.
     */
    private String getSystemUnknownString(Context context) {
        return getString(context, R.string.system_unknown);
    }

    public boolean isFavorite() {
        return mIsFavorite;
    }

    public int getNumberOfPlaybacks() {
        return mNumberOfPlaybacks;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setNumberOfPlaybacks(int numberOfPlaybacks) {
        mNumberOfPlaybacks = numberOfPlaybacks;
    }

    public void setFavorite(boolean favorite) {
        mIsFavorite = favorite;
    }

    public int getBitRate() {
        return mBitRate;
    }

    /**
     * Year uses the generic unknown label rather than a field-specific one.
     */
    public String getYear() {
        MDPlayerApplication app = MDPlayerApplication.getInstance();
        String unknownYear = getString(app, R.string.unknown);
        String systemUnknown = getSystemUnknownString(app);

        return systemUnknown.equals(mYear) ? unknownYear : mYear;
    }

    /**
     * Positive numbers get a leading hash, e.g. 7 becomes "#7"; zero or a negative value means no
     * number and yields the generic unknown label.
     */
    public String getTrackNumber() {
        if (mTrackNumber > 0) {
            return "#" + String.valueOf(mTrackNumber);
        }

        MDPlayerApplication app = MDPlayerApplication.getInstance();
        return getString(app, R.string.unknown);
    }

    /**
     * Reads the row at the cursor's current position, so the caller must have moved the cursor
     * onto a row. Every column except order_in_playlist is looked up by name and read without
     * checking that it exists in the projection.
     */
    public static TrackInfo buildFromCursor(Cursor cursor) {
        TrackInfo track = new TrackInfo();
        track.mId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        track.mFileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
        track.mFileName = cursor.getString(cursor.getColumnIndex("file_name"));
        track.mFolderPath = cursor.getString(cursor.getColumnIndex("file_folder_path"));

        // The path is joined from folder and name, e.g. folder "/music" and name "a.mp3" give
        // "/music/a.mp3", and the Uri is a file Uri built from that path.
        track.mFilePath = new File(track.mFolderPath, track.mFileName).getPath();
        track.mFileUri = Uri.fromFile(new File(track.mFilePath));

        track.mTitle = cursor.getString(cursor.getColumnIndex("title"));
        track.mArtist = cursor.getString(cursor.getColumnIndex("artist"));
        track.mComposer = cursor.getString(cursor.getColumnIndex("composer"));
        track.mGenre = cursor.getString(cursor.getColumnIndex("genre"));
        track.mAlbum = cursor.getString(cursor.getColumnIndex("album"));

        // Any positive is_favorite value counts as favorite, whereas has_artwork below must equal
        // exactly 1 to count.
        track.mIsFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) > 0;
        track.mNumberOfPlaybacks = cursor.getInt(cursor.getColumnIndex("number_of_playbacks"));

        track.mDuration = cursor.getLong(cursor.getColumnIndex("duration"));
        track.mBitRate = cursor.getInt(cursor.getColumnIndex("bit_rate"));
        track.mYear = cursor.getString(cursor.getColumnIndex("year"));
        track.mTrackNumber = cursor.getInt(cursor.getColumnIndex("track_number"));

        track.mCodec = cursor.getString(cursor.getColumnIndex("codec"));
        track.mHasArtwork = cursor.getInt(cursor.getColumnIndex("has_artwork")) == 1;

        // The playlist order column is only present in playlist queries
        int orderInPlaylistPos = cursor.getColumnIndex("order_in_playlist");
        if (orderInPlaylistPos > -1) {
            track.mOrderInPlaylist = cursor.getInt(orderInPlaylistPos);
        }

        return track;
    }

    /**
     * Builds a track from scanned tags rather than a database row. The id is ID_UNKNOWN, and the
     * favorite flag, playback count and playlist order keep their defaults of false, 0 and 0.
     */
    public static TrackInfo buildFromMetadata(TrackMetadata trackMetadata) {
        TrackInfo track = new TrackInfo();
        track.mId = ID_UNKNOWN;
        track.mFileSize = trackMetadata.getFileSize();
        track.mFileName = trackMetadata.getFileName();

        String fileFolderPath = trackMetadata.getFileFolderPath();
        track.mFilePath = new File(fileFolderPath, track.mFileName).getPath();
        track.mFileUri = Uri.fromFile(new File(track.mFilePath));

        track.mTitle = trackMetadata.getTitle();
        track.mArtist = trackMetadata.getArtist();
        track.mComposer = trackMetadata.getComposer();
        track.mGenre = trackMetadata.getGenre();
        track.mAlbum = trackMetadata.getAlbum();

        track.mDuration = trackMetadata.getDuration();
        track.mBitRate = trackMetadata.getBitRate();
        track.mYear = trackMetadata.getYear();
        track.mTrackNumber = trackMetadata.getTrackNumber();

        track.mCodec = trackMetadata.getCodec();
        track.mHasArtwork = trackMetadata.getHasArtwork();
        return track;
    }

    public String getCodec() {
        return mCodec;
    }

    public boolean hasArtwork() {
        return mHasArtwork;
    }

    /**
     * Computed on first call from mFileName by MiscUtils.trimFilenameExtension and cached in the
     * field for later calls.
     */
    public String getFileNameNoExtension() {
        if (mFileNameNoExtension == null) {
            mFileNameNoExtension = MiscUtils.trimFilenameExtension(mFileName);
        }
        return mFileNameNoExtension;
    }

    public int getOrderInPlaylist() {
        return mOrderInPlaylist;
    }

    public void setOrderInPlaylist(int orderInPlaylist) {
        mOrderInPlaylist = orderInPlaylist;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setArtist(String artist) {
        this.mArtist = artist;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public void setCodec(String codec) {
        this.mCodec = codec;
    }

    public void setTrackNumber(int trackNumber) {
        this.mTrackNumber = trackNumber;
    }

    public void setBitRate(int bitRate) {
        this.mBitRate = bitRate;
    }

    public void setYear(String year) {
        this.mYear = year;
    }

    public void setComposer(String composer) {
        this.mComposer = composer;
    }

    public void setAlbum(String album) {
        this.mAlbum = album;
    }

    public void setGenre(String genre) {
        this.mGenre = genre;
    }

    public void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    /**
     * Goes through getArtist, so the artist shows the localized placeholder and the call needs the
     * application instance.
     */
    @Override
    public String toString() {
        return "TrackInfo: " +
                "[id: " + getId() +
                ", title: " + getTitle() +
                ", artist: " + getArtist() +
                ""
                ;
    }
}
