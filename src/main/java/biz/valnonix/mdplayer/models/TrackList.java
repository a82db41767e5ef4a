/*
 * Identifies a source of tracks, such as a folder, playlist, genre, artist or search result, by
 * type, name, numeric id and one optional extra string. Instances are immutable and Serializable.
 * Equality and hashing use id, name and type only. getLabelIdByType maps the type to the message
 * resource for an empty list.
 */
package biz.valnonix.mdplayer.models;

import biz.valnonix.mdplayer.R;

import java.io.Serializable;

public class TrackList implements Serializable {
    /**
     * Default id used by the two-argument constructor.
     */
    public static final long ID_UNKNOWN = -1L;
    private final Type mType;
    private final String mName;
    private final long mId;
    /**
     * Extra value whose meaning depends on the type; only the four-argument constructor sets it,
     * the others leave it null.
     */
    private final String mData1;

    public TrackList(String name, Type type) {
        this(name, type, ID_UNKNOWN);
    }

    public TrackList(String name, Type type, long id) {
        mType = type;
        mName = name;
        mId = id;
        mData1 = null;
    }

    public TrackList(String name, Type type, long id, String data1) {
        mType = type;
        mName = name;
        mId = id;
        mData1 = data1;
    }

    public Type getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public long getId() {
        return mId;
    }

    public String getData1() {
        return mData1;
    }

    /**
     * Returns the string resource for an empty list of this type. CUE, SINGLE_TRACK and
     * SEARCH_RESULT break out of the switch and share the library-empty message.
     */
    public int getLabelIdByType() {
        switch (getType()) {
            case FOLDER:
                return R.string.folder_empty;
            case CUE:
                break;
            case ALL_MUSIC:
                return R.string.music_library_is_empty;
            case CUSTOM:
                return R.string.playlist_empty;
            case ARTIST:
                return R.string.no_music_for_artist;
            case GENRE:
                return R.string.no_music_for_genre;
            case FAVORITES:
                return R.string.favorites_empty;
            case MOST_LISTENING:
                return R.string.most_listening_empty;
            case SINGLE_TRACK:
                break;
            case SEARCH_RESULT:
                break;
        }

        return R.string.music_library_is_empty;
    }

    @Override
    public String toString() {
        return "{" + mType + "|" + mName + "|" + mId + "|" + mData1 + "}";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        TrackList otherTrackList = (TrackList) other;

        // mData1 is left out of the comparison, matching hashCode, so two lists that differ only
        // in extra data are equal.
        return (mId == otherTrackList.mId && mName.equals(otherTrackList.mName) && mType == otherTrackList.mType);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, then mixes in name
        // and type with multiplier 31; a null name or type contributes 0.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    public enum Type {
        FOLDER,
        CUSTOM,
        CUE,
        ALL_MUSIC,
        FAVORITES,
        MOST_LISTENING,
        GENRE,
        ARTIST,
        SINGLE_TRACK,
        SEARCH_RESULT
    }
}
