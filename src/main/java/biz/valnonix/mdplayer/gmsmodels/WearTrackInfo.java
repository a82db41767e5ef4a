/*
 * Holds a track's id, title, artist and thumbnail Uri as a Java-serializable value with read-only
 * getters.
 */
package biz.valnonix.mdplayer.gmsmodels;

import android.net.Uri;

import java.io.Serializable;

public class WearTrackInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String title;
    private String artist;
    /**
     * android.net.Uri is not Serializable, so this field is transient: serializing works, but the
     * thumbnail comes back null after deserializing.
     */
    private transient Uri thumbnailUri;

    /**
     * Leaves id at 0 and the other fields null.
     */
    public WearTrackInfo() {}

    public WearTrackInfo(long id, String title, String artist, Uri thumbnailUri) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.thumbnailUri = thumbnailUri;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }
}
