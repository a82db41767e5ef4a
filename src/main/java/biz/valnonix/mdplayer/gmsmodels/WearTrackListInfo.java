/*
 * Holds a track list's id, title, integer type and thumbnail Uri as a Java-serializable value with
 * read-only getters.
 */
package biz.valnonix.mdplayer.gmsmodels;

import android.net.Uri;

import java.io.Serializable;

public class WearTrackListInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;
    private String title;
    private int type;
    /**
     * android.net.Uri is not Serializable, so this field is transient: serializing works, but the
     * thumbnail comes back null after deserializing.
     */
    private transient Uri thumbnailUri;

    /**
     * Leaves id and type at 0 and the other fields null.
     */
    public WearTrackListInfo() {}

    public WearTrackListInfo(long id, String title, int type, Uri thumbnailUri) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.thumbnailUri = thumbnailUri;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public Uri getThumbnailUri() {
        return thumbnailUri;
    }
}
