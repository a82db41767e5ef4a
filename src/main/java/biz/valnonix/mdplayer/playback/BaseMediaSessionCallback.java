/*
 * Connects media session transport controls to the playback service and manager. Play, pause,
 * stop, seek, skip and search go straight to PlaybackService. Jumping to a queue item and playing
 * a media id are instead announced through the Listener's broadcast after any list change. The
 * media id constants name the library lists that onPlayFromMediaId accepts; the folders prefix is
 * followed by a numeric table id.
 */
package biz.valnonix.mdplayer.playback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.models.VoiceSearchParams;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

public class BaseMediaSessionCallback extends MediaSessionCompat.Callback {

    public final static String MEDIA_ID_ALL_MUSIC = "__all_music__";
    public final static String MEDIA_ID_FAVORITES = "__favorites__";
    public final static String MEDIA_ID_MOST_LISTENING = "__most_listening__";
    public final static String MEDIA_ID_FOLDERS_PLAYLISTS = "__folders_playlists__/";


    private PlaybackService mPlaybackService;
    private PlaybackManager mPlaybackManager;
    private Listener mListener;



    public BaseMediaSessionCallback(PlaybackService playbackService,
                                            PlaybackManager playbackManager,
                                            Listener listener) {
        mPlaybackService = playbackService;
        mPlaybackManager = playbackManager;
        mListener = listener;
    }


    @Override
    public void onPlay() {
        mPlaybackService.play(false);
    }

    @Override
    public void onSkipToQueueItem(long id) {
        // The queue item id is narrowed to int and sent as the play position, with playback
        // requested and toasts suppressed.
        Intent intent = new Intent("biz.valnonix.mdplayer.TO_PLAY_POS")
                .putExtra("play_pos", (int)id)
                .putExtra("is_playing", true)
                .putExtra("show_toasts", false);
        mListener.sendBroadcast(intent);
    }

    @Override
    public void onSeekTo(long position) {
        mPlaybackService.seekTo((int) position);
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        TrackList list;
        if (MEDIA_ID_ALL_MUSIC.equals(mediaId)) {
            list = TrackListsManager.getAllMusicTrackList();
        } else if (mediaId.startsWith(MEDIA_ID_FOLDERS_PLAYLISTS)) {
            // For "__folders_playlists__/42" the prefix is removed and 42 is parsed as the table
            // id; any non-numeric remainder makes parseLong throw NumberFormatException.
            list = TrackListsManager.getTrackListFromTable(Long.parseLong(mediaId.replace(MEDIA_ID_FOLDERS_PLAYLISTS, "")));
        } else if (MEDIA_ID_FAVORITES.equals(mediaId)) {
            list = TrackListsManager.getFavoritesTrackList();
        } else if (MEDIA_ID_MOST_LISTENING.equals(mediaId)) {
            list = TrackListsManager.getMostListeningTrackList();
        } else {
            // Unknown media ids are ignored, so neither the playback list nor the broadcast
            // changes.
            return;
        }
        // The list is installed before the broadcast goes out, so receivers of
        // PLAYBACK_LIST_CHANGED already see the new list.
        mPlaybackManager.setCurrentPlaybackList(list);
        Intent intent = new Intent("biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED")
                .putExtra("show_toasts", false);
        mListener.sendBroadcast(intent);
    }

    @Override
    public void onPause() {
        // Pause acts only while playing, whereas onStop calls the same method whatever the state.
        if(!mPlaybackService.isPlaying()) {
            return;
        }

        mPlaybackService.pauseStopForeground(true);
    }

    @Override
    public void onStop() {
        mPlaybackService.pauseStopForeground(true);
    }

    @Override
    public void onSkipToNext() {
        mPlaybackService.next(true, false);
    }

    @Override
    public void onSkipToPrevious() {
        mPlaybackService.previous(true, false);
    }

    @Override
    public void onPlayFromSearch(String query, Bundle extras) {
        // The user provided generic string e.g. 'Led Zeppelin'
        // or 'Led Zeppelin - Stairway To Heaven'.
        mPlaybackService.playFromSearch(new VoiceSearchParams(query, extras));
    }


    public interface Listener {
        void sendBroadcast(Intent intent);
    }
}
