/*
 * Captures a voice search request: the spoken query plus, from the intent extras bundle, the media
 * focus type and the one focus value it points to. The constructor reads the focus type first and
 * uses it to pick which extra holds the focus data. With no bundle, both focus fields stay null.
 */
package biz.valnonix.mdplayer.models;

import android.os.Bundle;
import android.provider.MediaStore;

import javax.annotation.Nullable;

public class VoiceSearchParams {
    /**
     * Extra keys for genre and playlist focus, written as literals and read when the focus type
     * names a genre or playlist.
     */
    private static final String EXTRA_MEDIA_GENRE = "android.intent.extra.genre";
    private static final String EXTRA_MEDIA_PLAYLIST = "android.intent.extra.playlist";
    public final String voiceSearchQuery;
    public final String mediaFocusType;
    public final String mediaFocusData;

    public VoiceSearchParams(String voiceSearchQuery, @Nullable Bundle bundle) {
        this.voiceSearchQuery = voiceSearchQuery;

        if (bundle != null) {
            this.mediaFocusType = bundle.getString(MediaStore.EXTRA_MEDIA_FOCUS);
            this.mediaFocusData = retrieveMediaFocusData(this.mediaFocusType, bundle);
        } else {
            this.mediaFocusType = null;
            this.mediaFocusData = null;
        }
    }

    /**
     * Requires a query and a focus type; mediaFocusData is not checked, so a focus type whose
     * matching extra is absent still counts as valid.
     */
    public boolean isValid() {
        return (this.voiceSearchQuery != null) && (this.mediaFocusType != null);
    }

    /**
     * Each recognized focus content type selects its matching extra, e.g. the album entry type
     * reads EXTRA_MEDIA_ALBUM and the playlist entry type reads the playlist key. Any other type
     * gives null.
     */
    private String retrieveMediaFocusData(String mediaFocusType, Bundle bundle) {
        // String.valueOf keeps a missing focus type from failing the switch
        switch (String.valueOf(mediaFocusType)) {
            case MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE: {
                return bundle.getString(MediaStore.EXTRA_MEDIA_ALBUM);
            }
            case MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE: {
                return bundle.getString(MediaStore.EXTRA_MEDIA_ARTIST);
            }
            case MediaStore.Audio.Genres.ENTRY_CONTENT_TYPE: {
                return bundle.getString(EXTRA_MEDIA_GENRE);
            }
            case MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE: {
                return bundle.getString(EXTRA_MEDIA_PLAYLIST);
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public String toString() {
        return "Query: " + voiceSearchQuery + ", FocusType: " + mediaFocusType + ", FocusData: " + mediaFocusData;
    }
}
