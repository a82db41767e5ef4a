/*
 * Keeps the watch's copy of the phone player's state and links it to the phone over the Wearable
 * data and message APIs. The instance builds and connects a GoogleApiClient when the application
 * is created. MainActivity then registers the instance as data and message listener and removes it
 * again on destroy. Data items at /metadata and /state overwrite the cached fields, and an intent
 * is then broadcast so screens reread them through the static getters; /close and the
 * playlist-start error message also become broadcasts. Outgoing commands are plain message paths
 * sent to a connected node.
 */
package biz.valnonix.mdplayer;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

import java8.util.Optional;

public class MDPlayerWearApplication extends Application implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener, MessageApi.MessageListener {
    
    /**
     * Set in the constructor, so the static getters read the object the platform created as the
     * application.
     */
    private static MDPlayerWearApplication instance;

    private GoogleApiClient apiClient;
    private Bitmap artwork;
    private String artworkId;
    private String title;
    private String artist;
    /**
     * True when the latest /metadata item started an artwork load, false when the artwork id was
     * unchanged; MainActivity redraws the artwork only when it is true.
     */
    private boolean metadataChanged;
    /**
     * Stays -1 until the first /state item arrives.
     */
    private long currentTrackListId = -1;
    private boolean playing;
    private int repeatMode;
    private boolean shuffleOn;
    private boolean favoritesAvailable;
    private boolean mostPlayedAvailable;
    private boolean favorite;
    private boolean favoriteEnabled;
    private boolean prepared;
    private boolean playlistEmpty;

    /**
     * The artwork load in progress, if any; a new /metadata item disposes it before another load
     * starts.
     */
    private Disposable artworkDisposable;
    
    public MDPlayerWearApplication() {
        instance = this;
    }

    private static MDPlayerWearApplication getInstance() {
        if (instance == null) {
            instance = new MDPlayerWearApplication();
        }
        return instance;
    }

    /**
     * Connected nodes are fetched asynchronously and the path is sent, with no payload, to the
     * first node in the list; with no nodes the command is dropped. Callers get no result or
     * confirmation.
     */
    public static void sendMessageToPhone(final String path) {
        Wearable.NodeApi.getConnectedNodes(getApiClient())
                .setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        List<Node> nodes = getConnectedNodesResult.getNodes();
                        if (nodes.size() > 0) {
                            String phoneNodeId = nodes.get(0).getId();
                            MessageApi messageApi = Wearable.MessageApi;
                            messageApi.sendMessage(MDPlayerWearApplication.getApiClient(), phoneNodeId, path, null);
                        }
                    }
                });
    }

    public static void registerListeners() {
        // The application itself is the listener, so data and message events reach onDataChanged
        // and onMessageReceived; unregisterListeners removes the same pair.
        Wearable.DataApi.addListener(MDPlayerWearApplication.getApiClient(), MDPlayerWearApplication.getInstance());
        Wearable.MessageApi.addListener(MDPlayerWearApplication.getApiClient(), MDPlayerWearApplication.getInstance());
    }

    public static void unregisterListeners() {
        Wearable.MessageApi.removeListener(MDPlayerWearApplication.getApiClient(), MDPlayerWearApplication.getInstance());
        Wearable.DataApi.removeListener(MDPlayerWearApplication.getApiClient(), MDPlayerWearApplication.getInstance());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This placeholder stays until the first /metadata item replaces it.
        title = getString(R.string.no_track_loaded); // default track title

        // obtaining google api client instance
        apiClient = new GoogleApiClient
                .Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect() returns at once; onConnected only logs when the link is up.
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("MDPlayerWearApplication", "#cmnd# MDPlayerWearApplication.onConnected()");
    }

    @Override
    public void onConnectionSuspended(int i) {
        
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        for (DataEvent dataEvent: dataEventBuffer) {
            // Deleted items are ignored, since only changed items carry data to read.
            if (dataEvent.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = dataEvent.getDataItem();
                String path = dataItem.getUri().getPath();
                Log.d("MDPlayerWearApplication", "#cmnd# MDPlayerWearApplication.onMessageReceived() path: " + path);
                if (path.compareTo("/metadata") == 0) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    String artworkId = dataMap.getString("biz.valnonix.mdplayer.metadata.artwork_id");
                    title = dataMap.getString("biz.valnonix.mdplayer.metadata.title");
                    artist = dataMap.getString("biz.valnonix.mdplayer.metadata.artist");
                    // The favorite flag is also written by /state, so whichever item arrives last
                    // decides it.
                    favorite = dataMap.getBoolean("biz.valnonix.mdplayer.metadata.favorite");

                    // If an earlier artwork load is still running (not disposed), listeners get
                    // a metadata broadcast and it is disposed before any new load starts.
                    boolean loadCancelled = false;
                    if (artworkDisposable != null && !artworkDisposable.isDisposed()) {
                        sendBroadcast(new Intent("biz.valnonix.mdplayer.METADATA_UPDATED"));
                        artworkDisposable.dispose();
                        loadCancelled = true;
                    }

                    Asset artwork = dataMap.getAsset("biz.valnonix.mdplayer.metadata.artwork");
                    // TextUtils.equals treats two nulls as equal. Example: with stored id "a", a
                    // new id "b" starts a load, while a new id "a" with no load running takes the
                    // else branch. A cancelled load always starts again, since the disposed one
                    // may not have finished.
                    if (loadCancelled || !TextUtils.equals(this.artworkId, artworkId)) {
                        // load the new artwork in the background, then notify on the main thread
                        artworkDisposable = Observable.fromCallable(() -> {
                            // Runs on an io thread; the field is written there and read on the
                            // main thread after the completion broadcast.
                            this.artwork = ArtworkLoader.loadBitmapFromAsset(apiClient, artwork);
                            // An empty Optional is emitted instead of null because RxJava 2
                            // rejects null items; the value itself is not used.
                            return Optional.empty();
                        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(o -> sendBroadcast(new Intent("biz.valnonix.mdplayer.METADATA_UPDATED")));
                        // Set together with the stored id, so the completion broadcast makes
                        // MainActivity draw the new bitmap.
                        metadataChanged = true;
                        this.artworkId = artworkId;
                    } else {
                        sendBroadcast(new Intent("biz.valnonix.mdplayer.METADATA_UPDATED"));
                        // The artwork is unchanged: listeners still learn of the new title and
                        // artist, but the false flag tells MainActivity to keep its current image.
                        metadataChanged = false;
                    }
                } else if (path.compareTo("/state") == 0) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap dataMap = dataMapItem.getDataMap();
                    prepared = dataMap.getBoolean("biz.valnonix.mdplayer.state.is_prepared");
                    playlistEmpty = dataMap.getBoolean("biz.valnonix.mdplayer.state.is_playlist_empty");
                    // Each /state item replaces every state field together, and a single broadcast
                    // then announces them.
                    currentTrackListId = dataMap.getLong("biz.valnonix.mdplayer.state.current_track_list_id");
                    playing = dataMap.getBoolean("biz.valnonix.mdplayer.state.is_playing");
                    repeatMode = dataMap.getInt("biz.valnonix.mdplayer.state.repeat_mode");
                    shuffleOn = dataMap.getBoolean("biz.valnonix.mdplayer.state.shuffle_on");
                    favoriteEnabled = dataMap.getBoolean("biz.valnonix.mdplayer.state.favorite_enabled");
                    favorite = dataMap.getBoolean("biz.valnonix.mdplayer.state.favorite");
                    favoritesAvailable = dataMap.getBoolean("biz.valnonix.mdplayer.state.has_favorites");
                    mostPlayedAvailable = dataMap.getBoolean("biz.valnonix.mdplayer.state.has_most_played");

                    // send broadcast
                    sendBroadcast(new Intent("biz.valnonix.mdplayer.STATE_UPDATED"));
                } else if (dataItem.getUri().getPath().compareTo("/close") == 0) {
                    // MainActivity finishes when it receives this broadcast.
                    sendBroadcast(new Intent("biz.valnonix.mdplayer.CLOSE_APP"));
                }
            }
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        Log.d("MDPlayerWearApplication", "#cmnd# MDPlayerWearApplication.onMessageReceived() path: " + path);
        // Only one message path is handled; any other is logged and ignored.
        switch (path) {
            case "/error_playlist_start":
                sendPlaylistStartError();
                break;
        }
    }

    private void sendPlaylistStartError() {
        // MainActivity.handleError switches on the error_type extra.
        sendBroadcast(new Intent("biz.valnonix.mdplayer.SHOW_ERROR").putExtra("error_type", "error_playlist_start"));
    }
    
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        
    }
    
    /**
     * Each getter returns the last value received. Before any data arrives the fields hold their
     * defaults, except the title set in onCreate.
     */
    public static String getArtist() {
        return getInstance().artist;
    }

    /**
     * Null until an artwork load has assigned it, so callers check for null.
     */
    public static Bitmap getArtwork() {
        return getInstance().artwork;
    }

    public static boolean isMetadataChanged() {
        return getInstance().metadataChanged;
    }

    public static long getCurrentTrackListId() {
        return getInstance().currentTrackListId;
    }

    public static GoogleApiClient getApiClient() {
        return getInstance().apiClient;
    }

    public static int getRepeatMode() {
        return getInstance().repeatMode;
    }

    public static String getTitle() {
        return getInstance().title;
    }

    public static boolean isFavoritesAvailable() {
        return getInstance().favoritesAvailable;
    }

    public static boolean isMostPlayedAvailable() {
        return getInstance().mostPlayedAvailable;
    }

    public static boolean isFavorite() {
        return getInstance().favorite;
    }

    public static boolean isFavoriteEnabled() {
        return getInstance().favoriteEnabled;
    }

    public static boolean isPlaying() {
        return getInstance().playing;
    }

    public static boolean isPlaylistEmpty() {
        return getInstance().playlistEmpty;
    }

    public static boolean isPrepared() {
        return getInstance().prepared;
    }

    public static boolean isShuffleOn() {
        return getInstance().shuffleOn;
    }
}
