/*
 * Callbacks for when the playback service is connected, with the instance, or disconnected.
 */
package biz.valnonix.mdplayer.misc;

import androidx.annotation.NonNull;

import biz.valnonix.mdplayer.playback.PlaybackService;

/**
 * Relays playback service availability.
 */
public interface PlaybackServiceConnectionListener {
    void onServiceConnected(@NonNull PlaybackService playbackService);
    void onServiceDisconnected();
}
