/*
 * Serves a small browse tree to the car and wearable media clients whose package names are listed
 * below, and keeps a media session in step with the bound playback service. onCreate creates and
 * publishes the session, registers a receiver for the app's playback broadcasts and binds the
 * playback service. Once the binding arrives, onServiceConnected installs the session callback and
 * pushes the first state and queue. Each later broadcast goes to updateQueue or
 * updatePlaybackState; these read the shared playback manager and service, rebuild queue items,
 * metadata and custom-action icons, and publish them on the session. onDestroy releases the
 * session, the receiver, the binding and any running artwork load, then reports how long the car
 * client was connected.
 */
package biz.valnonix.mdplayer.playback.androidauto;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.Pair;

import androidx.collection.LongSparseArray;
import androidx.media.MediaBrowserServiceCompat;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.cue.CueSheetWrapper;
import biz.valnonix.mdplayer.cue.FileData;
import biz.valnonix.mdplayer.cue.TrackData;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.models.QueryParams;
import biz.valnonix.mdplayer.models.TrackInfo;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.models.VoiceSearchParams;
import biz.valnonix.mdplayer.playback.AbstractPlaybackList;
import biz.valnonix.mdplayer.playback.BaseMediaSessionCallback;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.playback.PlaybackStateSaver;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Exposes the media library to browsing clients (Android Auto, Android Wear) through
 * {@link #onGetRoot} and {@link #onLoadChildren}, and owns a MediaSession whose token is
 * published with {@link #setSessionToken}. The session forwards transport controls and
 * custom actions to the bound {@link PlaybackService}, and is kept up to date with
 * playback state, "now playing" metadata and the queue.
 */
public class MediaBrowserService extends MediaBrowserServiceCompat
        implements ServiceConnection {

    private static final String TAG = MediaBrowserService.class.getSimpleName();

    // Android Auto (GearHead) package name
    private static final String ANDROID_AUTO_PACKAGE_NAME = "com.google.android.projection.gearhead";
    // Android Auto simulator (mediasimulator) package name
    private static final String ANDROID_AUTO_SIMULATOR_PACKAGE_NAME = "com.google.android.mediasimulator";
    // Android Wear package name
    private static final String ANDROID_WEAR_PACKAGE_NAME = "com.google.android.wearable.app";

    /**
     * Media id of the browse root. onGetRoot hands it to accepted clients, and onLoadChildren
     * answers it with the top-level sections.
     */
    private static final String MEDIA_ID_ROOT = "__root__";

    /**
     * Action ids attached to the playback state by setCustomAction and matched in
     * MediaSessionCallback.onCustomAction, so both places must use the same strings.
     */
    private static final String CUSTOM_ACTION_SHUFFLE = "biz.valnonix.mdplayer.MBS_SHUFFLE";
    private static final String CUSTOM_ACTION_REPEAT = "biz.valnonix.mdplayer.MBS_REPEAT";
    private static final String CUSTOM_ACTION_FAVORITE = "biz.valnonix.mdplayer.MBS_FAVORITE";

    /**
     * Icon resource URIs for browse items. They go through Uri.parse when items are built, so each
     * must stay a valid android.resource URI for this package.
     */
    private static final String URI_ICON_ALL_MUSIC = "android.resource://biz.valnonix.mdplayer/drawable/auto_ic_fp_all_music";
    private static final String URI_ICON_PLAYLIST_FOLDER = "android.resource://biz.valnonix.mdplayer/drawable/auto_ic_fp_folder";
    private static final String URI_ICON_PLAYLIST_CUSTOM = "android.resource://biz.valnonix.mdplayer/drawable/auto_ic_fp_playlist";
    private static final String URI_ICON_FAVORITES = "android.resource://biz.valnonix.mdplayer/drawable/auto_ic_section_fav";
    private static final String URI_ICON_MOST_LISTENING = "android.resource://biz.valnonix.mdplayer/drawable/auto_ic_section_ml";
    private static final String URI_ICON_FOLDERS_AND_PLAYLISTS = "android.resource://biz.valnonix.mdplayer/drawable/auto_ic_section_fp";

    /**
     * Session extras keys asking the car client to keep room for the queue, next and previous
     * buttons even while those actions are not offered; setSlotReservationFlags writes them.
     */
    public static final String SLOT_RESERVATION_QUEUE = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE";
    public static final String SLOT_RESERVATION_SKIP_TO_NEXT = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    public static final String SLOT_RESERVATION_SKIP_TO_PREV = "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    /**
     * Request code of the session activity PendingIntent; with FLAG_UPDATE_CURRENT a matching
     * existing intent is reused and its extras are replaced.
     */
    private static final int REQUEST_CODE = 255;

    /**
     * Placeholder artwork decoded once in onCreate. It goes into the metadata when there is no
     * prepared track, or when the loaded bitmap is null or recycled.
     */
    private Bitmap mEmptyCover;

    // Currently running artwork load, cancelled when new metadata is requested.
    private static ThumbnailCacheManager.CacheArtworkTask mLoadThumbnailTask;

    private PlaybackManager mPlaybackManager;
    private MediaSessionCompat mSession;
    /**
     * Null until onServiceConnected; updatePlaybackState returns early while it is null.
     */
    private PlaybackService mPlaybackService;

    // Application analytics: Time of using Android Auto
    private long startTime = 0;
    /**
     * Set on the first car root request, so the connect event and start time are recorded once per
     * service instance; onDestroy sends the elapsed time only when it is set.
     */
    private boolean isAndroidAutoStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();

        mPlaybackManager = PlaybackManager.getInstance();
        mEmptyCover = BitmapFactory.decodeResource(getResources(), R.drawable.muslib_ic_nocover_big_drawable);

        // Start a new MediaSession
        mSession = new MediaSessionCompat(this, TAG);
        // The token is published in onCreate, before any client connects, so every browser
        // receives this session.
        setSessionToken(mSession.getSessionToken());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainFragmentHolderActivity.class);
        // Tapping the session in a client opens the main activity.
        PendingIntent pi = PendingIntent.getActivity(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mSession.setSessionActivity(pi);

        Bundle extras = new Bundle();
        // All three slots are reserved, so the client keeps the buttons' positions stable even
        // when getAvailableActions leaves next and previous out.
        setSlotReservationFlags(extras, true, true, true);
        mSession.setExtras(extras);

        IntentFilter intentFilter = new IntentFilter();

        // mReceiver sends list-changed and tracks-deleted to updateQueue; every other action here,
        // including queue-changed, goes to updatePlaybackState.
        intentFilter.addAction("biz.valnonix.mdplayer.PLAYBACK_STATE_CHANGED");
        intentFilter.addAction("biz.valnonix.mdplayer.PLAYBACK_QUEUE_CHANGED");
        intentFilter.addAction("biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED");
        intentFilter.addAction("biz.valnonix.mdplayer.DATABASE_TRACKS_DELETED");

        registerReceiver(mReceiver, intentFilter);

        Intent serviceIntent = new Intent(this, PlaybackService.class);
        serviceIntent.putExtra("bind_from_service", true);
        // The extra tells the playback service that this bind comes from a service. No session
        // callback exists until onServiceConnected, so transport commands have no handler before
        // the binding arrives.
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);

        // The queue can be published before binding because updateQueue reads only the playback
        // manager and never the playback service.
        updateQueue();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only the car, car simulator and wearable packages get a root. Returning null for any
        // other package makes MediaBrowserServiceCompat refuse that client's connection.
        switch (clientPackageName) {
            case ANDROID_AUTO_PACKAGE_NAME:
            case ANDROID_AUTO_SIMULATOR_PACKAGE_NAME:
                // The car and its simulator share one analytics session; only the first root
                // request sends the connect event and starts the timer.
                if (!isAndroidAutoStarted) {
                    AnalyticsEventHelper.sendCustomEvent(R.string.ga_connect_android_auto, null);
                    startTime = Calendar.getInstance().getTimeInMillis();
                    isAndroidAutoStarted = true;
                }

                return new BrowserRoot(MEDIA_ID_ROOT, null);

            case ANDROID_WEAR_PACKAGE_NAME:
                return new BrowserRoot(MEDIA_ID_ROOT, null);

            default:
                return null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        // Assumes the binder is the playback service's own binder class. The listener passes
        // intents on to this service's sendBroadcast.
        mPlaybackService = ((PlaybackService.PlaybackServiceBinder) iBinder).getService();
        BaseMediaSessionCallback.Listener callback = this::sendBroadcast;
        mSession.setCallback(new MediaSessionCallback(mPlaybackService, mPlaybackManager, callback));
        // State and queue are pushed at once because broadcasts that arrived before binding
        // returned early in updatePlaybackState.
        updatePlaybackState();
        updateQueue();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Without the playback service the session cannot act, so the service stops itself, and
        // onDestroy then unbinds.
        stopSelf();
    }

    @Override
    public void onBindingDied(ComponentName name) {
        stopSelf();
    }

    @Override
    public void onNullBinding(ComponentName name) {
        // A null binder means onServiceConnected never runs, so no session callback is installed;
        // this only drops the connection.
        unbindService(this);
    }

    @Override
    public void onDestroy() {
        // The callback is cleared first so that no transport command reaches the playback service
        // while teardown goes on.
        mSession.setCallback(null);
        // Cancels any pending artwork load, whose listener would otherwise call setMetadata on the
        // session released just below.
        if (mLoadThumbnailTask != null) {
            mLoadThumbnailTask.cancel(true);
            mLoadThumbnailTask = null;
        }
        mSession.release();
        unregisterReceiver(mReceiver);
        unbindService(this);
        if (isAndroidAutoStarted) {
            // Wall-clock milliseconds since the first car root request; for example, a start at
            // 1000 and a destroy at 61000 report 60000.
            long elapsedTime = Calendar.getInstance().getTimeInMillis() - startTime;
            AnalyticsEventHelper.sendTimingEvent(R.string.ga_time_using_android_auto, elapsedTime);
        }
        super.onDestroy();
    }

    /**
     * Sets the slot reservation flags for the queue, next and previous actions.
     *
     * @param extras    the Bundle.
     * @param queue     True to reserve a place for queue, false to unreserve
     * @param next      True to reserve a place for next, false to unreserve
     * @param previous  True to reserve a place for previous, false to unreserve
     */
    private static void setSlotReservationFlags(
            Bundle extras, boolean queue, boolean next, boolean previous) {
        // Each flag either stores true under its key or removes the key, so false leaves no entry
        // rather than a false value.
        if (queue) {
            extras.putBoolean(SLOT_RESERVATION_QUEUE, true);
        } else {
            extras.remove(SLOT_RESERVATION_QUEUE);
        }
        if (previous) {
            extras.putBoolean(SLOT_RESERVATION_SKIP_TO_PREV, true);
        } else {
            extras.remove(SLOT_RESERVATION_SKIP_TO_PREV);
        }
        if (next) {
            extras.putBoolean(SLOT_RESERVATION_SKIP_TO_NEXT, true);
        } else {
            extras.remove(SLOT_RESERVATION_SKIP_TO_NEXT);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent == null || intent.getAction() == null) {
                return;
            }

            String action = intent.getAction();

            switch (action) {
                case "biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED":
                case "biz.valnonix.mdplayer.DATABASE_TRACKS_DELETED":
                    updateQueue();
                    break;
                default:
                    updatePlaybackState();
            }
        }
    };

    private long getAvailableActions() {
        // Play, play-from-id and play-from-search are always offered so a client can start
        // playback even with an empty list; pause and skipping are added only when there is
        // something to play.
        long actions = PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
        if (mPlaybackManager.getCurrentPlaybackList().isEmpty()) {
            return actions;
        }
        // Needs a bound playback service; the only caller, updatePlaybackState, has already
        // checked it. For a non-empty list while paused the result holds play, play-from-id,
        // play-from-search, previous and next, but not pause.
        if (mPlaybackService.isPlaying()) {
            actions |= PlaybackStateCompat.ACTION_PAUSE;
        }
        return actions
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
    }

    /**
     * Update the current media player state, showing an error message when playback is impossible.
     */
    private void updatePlaybackState() {
        // Nothing is published until the playback service is bound; onServiceConnected calls this
        // again once it is.
        if (mPlaybackService == null) {
            return;
        }

        if (mPlaybackManager.isCurrentPlaybackListEmpty()) {
            // An empty list picks a message in this order: missing storage permission first, then
            // an empty search result, then a plain empty playlist.
            if (!StorageUtils.hasRWStoragePermission(getApplicationContext())) {
                setPlaybackStateError(getString(R.string.app_name) + " " + getString(R.string.playback_error_need_storage_permission));
            } else if (mPlaybackManager.isSearchPlaybackList()) {
                setPlaybackStateError(R.string.search_result_empty);
            } else {
                setPlaybackStateError(R.string.playlist_empty);
            }

            return;
        }

        // A non-empty list whose track failed to prepare is reported as an error rather than as
        // paused.
        if (!mPlaybackService.isPrepared()) {
            setPlaybackStateError(R.string.unable_to_play);
            return;
        }


        // Metadata is refreshed before the state, so clients see the new track info along with the
        // new position.
        updateMetadata();

        long currentPosition = mPlaybackService.getCurrentPosition();
        // Only playing or paused are reported. The position, speed 1 and the elapsedRealtime time
        // stamp let clients advance the position on their own while playing.
        int state = mPlaybackService.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions())
                .setState(state, currentPosition, 1f, SystemClock.elapsedRealtime());

        // The custom actions are added to every non-error state, so shuffle, repeat and favourite
        // stay visible.
        setCustomAction(builder);

        mSession.setPlaybackState(builder.build());
    }

    /**
     * Update session queue. A list of {@link MediaSessionCompat.QueueItem}s built from the
     * current play list.
     */
    private void updateQueue() {
        TrackList currentTrackList = mPlaybackManager.getCurrentTrackList();

        // With no current track list the session queue is cleared.
        if (currentTrackList == null) {
            mSession.setQueue(null);

            return;
        }

        // Track data is keyed by id (a cue track number, or a database row id) and looked up per
        // play list entry in getQueueItems.
        LongSparseArray<TrackInfo> tracksData = getTracksData(currentTrackList);
        List<MediaSessionCompat.QueueItem> queue;
        AbstractPlaybackList currentPlaybackList = mPlaybackManager.getCurrentPlaybackList();

        // The play list is read while holding the playback list's monitor, which shuts out other
        // code synchronizing on the same object while the queue is built.
        synchronized (mPlaybackManager.getCurrentPlaybackList()) {
            queue = getQueueItems(currentTrackList, tracksData, currentPlaybackList.getCurrentPlayList());
        }

        mSession.setQueue(queue);
    }

    /**
     * Generate queueItems for mediaSession queue
     */
    private List<MediaSessionCompat.QueueItem> getQueueItems(TrackList trackList, LongSparseArray<TrackInfo> tracksData,
                                                            List<Pair<Integer, Long>> integerPlayList) {
        List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();

        // A null or empty play list gives an empty queue, not a null one.
        if (integerPlayList == null || integerPlayList.isEmpty()) {
            return queueItems;
        }

        int queueSequenceNum = 0;

        // Each pair's second value is the id looked up in tracksData. Entries without data are
        // skipped, and queue ids count only the kept entries: for ids 5, 9, 7 with 9 missing, the
        // queue ids are 0 and 1.
        for (Pair<Integer, Long> integerLongPair : integerPlayList) {
            TrackInfo trackInfo = tracksData.get(integerLongPair.second);

            if (trackInfo == null) {
                continue;
            }

            Uri strUri;

            // Cue lists show one album thumbnail keyed by the track list id; other lists use a
            // per-track thumbnail keyed by the track id.
            if (trackList.getType() == TrackList.Type.CUE) {
                strUri = Uri.withAppendedPath(MusicLibraryProvider.Tracks.ThumbnailEntry.CONTENT_URI_THUMBNAIL_ALBUM, String.valueOf(trackList.getId()));
            } else {
                strUri = Uri.withAppendedPath(MusicLibraryProvider.Tracks.ThumbnailEntry.CONTENT_URI_THUMBNAIL_TRACK, String.valueOf(trackInfo.getId()));
            }

            String title = null;
            String subtitle = null;
            // Title mode gives title and artist, filename mode gives only the file name, and any
            // other option leaves both null.
            MDPlayerPreferences.TrackDisplayOption trackDisplayOption = MDPlayerPreferences.getTrackDisplayOption();

            if (trackDisplayOption == MDPlayerPreferences.TrackDisplayOption.title) {
                title = trackInfo.getTitle();
                subtitle = trackInfo.getVaOnUnknownArtist();
            } else if (trackDisplayOption == MDPlayerPreferences.TrackDisplayOption.filename) {
                title = trackInfo.getFileNameNoExtension();
            }

            // The media id is the track id as a decimal string.
            MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                    .setMediaId(String.valueOf(trackInfo.getId()))
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setIconUri(strUri)
                    .build();

            queueItems.add(new MediaSessionCompat.QueueItem(desc, queueSequenceNum++));
        }

        return queueItems;
    }

    /**
     * Selector of method for getting track data.
     */
    private LongSparseArray<TrackInfo> getTracksData(TrackList trackList) {
        // A null list gives an empty map, so the queue built from it is empty.
        if (trackList == null) {
            return new LongSparseArray<>();
        }
        // For cue lists the data comes from the manager's current cue sheet, not from the passed
        // track list.
        if (trackList.getType() == TrackList.Type.CUE) {
            return getTracksDataForCueTrackList(mPlaybackManager.getCurrentCueSheet());
        } else {
            return getTracksDataForDatabaseTrackList(trackList);
        }
    }

    /**
     * Getting track data using cue parser
     */
    private LongSparseArray<TrackInfo> getTracksDataForCueTrackList(CueSheetWrapper cue) {
        LongSparseArray<TrackInfo> result = new LongSparseArray<>();
        if (cue == null) {
            return result;
        }

        List<TrackData> trackDataList = new ArrayList<>();
        FileData fileData = cue.getFileData();
        if (fileData != null && fileData.getTrackData() != null) {
            trackDataList.addAll(fileData.getTrackData());
        }

        for (TrackData trackData : trackDataList) {
            // Cue tracks are keyed by track number and get only a title and artist; a later track
            // with the same number replaces the earlier one.
            final long id = trackData.getNumber();
            TrackInfo track = new TrackInfo();
            track.setTitle(trackData.getTitle());
            track.setArtist(trackData.getPerformer());

            result.put(id, track);
        }
        return result;
    }

    /**
     * Getting track data using cursor
     */
    private LongSparseArray<TrackInfo> getTracksDataForDatabaseTrackList(TrackList trackList) {
        LongSparseArray<TrackInfo> result = new LongSparseArray<>();

        // Queries with the saved playback sort orders, the same settings the playback list is
        // built from.
        QueryParams queryParams = TrackListsManager.getQueryParamsTracksTable(trackList,
                PlaybackStateSaver.getPlaybackSortOrderTracks(),
                PlaybackStateSaver.getPlaybackSortOrderPlayList());

        Cursor cursor = MDPlayerApplication.getInstance().getContentResolver().query(
                queryParams.getContentUri(),
                queryParams.getProjection(),
                queryParams.getSelection(),
                queryParams.getSelectionArgs(),
                queryParams.getSortOrder());

        if (cursor == null) {
            return result;
        }

        // An empty cursor yields an empty map; the cursor is still closed below.
        if (cursor.moveToFirst()) {
            final int indexID = cursor.getColumnIndex(BaseColumns._ID);
            // Without an _id column no row can be keyed, so the cursor is closed and an empty map
            // returned.
            if (indexID == -1) {
                cursor.close();
                return result;
            }

            do {
                // In a do-while, continue jumps to the moveToNext condition, so a row with a null
                // or unreadable id is skipped and the loop still advances.
                if (cursor.isNull(indexID)) {
                    continue;
                }

                long id;

                try {
                    id = cursor.getLong(indexID);
                } catch (Throwable t) {
                    //not crucial
                    continue;
                }

                result.put(id, TrackInfo.buildFromCursor(cursor));
            } while (cursor.moveToNext());
        }

        // Closed here on every path past the null check except the missing-column return, which
        // closes its own cursor.
        cursor.close();
        return result;
    }

    /**
     * Helper function to set custom error message and ERROR state
     *
     * @param resId resource id of error message
     */
    private void setPlaybackStateError(int resId) {
        setPlaybackStateError(getString(resId));
    }

    /**
     * Helper function to set custom error message and ERROR state
     */
    private void setPlaybackStateError(String message) {
        // The position is -1 and the speed 0 because nothing is playing; clients show the message.
        // onLoadChildren clears this state to STATE_NONE on the next browse.
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                .setErrorMessage(message)
                .setState(PlaybackStateCompat.STATE_ERROR, -1, 0.0f);
        mSession.setPlaybackState(playbackStateBuilder.build());
    }

    /**
     * Adds the shuffle, repeat and favorite custom actions to the playback state.
     *
     * @param stateBuilder playbackState builder.
     */
    private void setCustomAction(PlaybackStateCompat.Builder stateBuilder) {
        boolean isFavoritesEnabled = true;
        // Favourites are off with no list or a cue list, the same rule onCustomAction applies
        // before toggling.
        if (mPlaybackManager.getCurrentTrackList() == null || mPlaybackManager.getCurrentTrackList().getType() == TrackList.Type.CUE) {
            isFavoritesEnabled = false;
        }
        boolean isFavorite = mPlaybackService.getPreparedTrackInfo() != null && mPlaybackService.getPreparedTrackInfo().isFavorite();

        // Loop mode maps to an icon: LOOP_ALL shows repeat on, LOOP_ONE shows the single-track
        // loop, and any other value shows repeat off.
        int repeatMode = mPlaybackManager.getCurrentPlaybackList().getLoopMode();

        int shuffleIcon;
        if (MDPlayerPreferences.getShuffleEnabled()) {
            shuffleIcon = R.drawable.auto_ic_shuffle_on;
        } else {
            shuffleIcon = R.drawable.auto_ic_shuffle_off;
        }
        // Actions are always added in the order shuffle, repeat, favourite, which fixes their
        // order in the client.
        stateBuilder.addCustomAction(CUSTOM_ACTION_SHUFFLE, getString(R.string.shuffle), shuffleIcon);

        int repeatIcon = R.drawable.auto_ic_repeat_off;
        switch (repeatMode) {
            case AbstractPlaybackList.LOOP_ALL:
                repeatIcon = R.drawable.auto_ic_repeat_on;
                break;
            case AbstractPlaybackList.LOOP_ONE:
                repeatIcon = R.drawable.auto_ic_repeat_loop;
                break;
        }
        stateBuilder.addCustomAction(CUSTOM_ACTION_REPEAT, getString(R.string.repeat), repeatIcon);

        int favoriteIcon = R.drawable.auto_ic_favor_off;
        // Disabled wins over the favourite flag, so a favourite track in a cue list still shows
        // the disabled icon.
        if (!isFavoritesEnabled) {
            favoriteIcon = R.drawable.auto_ic_favor_disabled;
        } else if (isFavorite) {
            favoriteIcon = R.drawable.auto_ic_favor_on;
        }
        stateBuilder.addCustomAction(CUSTOM_ACTION_FAVORITE, getString(R.string.favorite), favoriteIcon);
    }

    /**
     * Update the session metadata of the prepared track, loading its artwork asynchronously.
     */
    private void updateMetadata() {
        final TrackInfo preparedTrackInfo = mPlaybackService.getPreparedTrackInfo();

        // With no prepared track only the placeholder art is set; title, artist and duration are
        // absent.
        if (preparedTrackInfo == null) {
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mEmptyCover);

            mSession.setMetadata(metadataBuilder.build());

            return;
        }

        String title = "";
        String subtitle = null;

        // Filename mode shows no artist, so both artist keys below are stored as null.
        if (MDPlayerPreferences.getTrackDisplayOption() == MDPlayerPreferences.TrackDisplayOption.filename) {
            title = preparedTrackInfo.getFileNameNoExtension();
        } else {
            title = preparedTrackInfo.getTitle();
            subtitle = preparedTrackInfo.getVaOnUnknownArtist();
        }

        // Must be final or effectively final because it is used in the listener below.
        final String artist = subtitle;
        // Copied into final locals because the lambda below may run later on the artwork task's
        // callback.
        final long id = preparedTrackInfo.getId();
        final String album = preparedTrackInfo.getNullableAlbum();
        final long duration = preparedTrackInfo.getDuration();
        final String trackTitle = title;

        // A superseded load is cancelled before the new one starts; its listener would otherwise
        // publish the previous track's title and art.
        if (mLoadThumbnailTask != null) {
            mLoadThumbnailTask.cancel(true);
        }

        ThumbnailCacheManager.OnThumbnailCachedInMemory cacheListener = (bitmap, path, fromCache) ->
        {
            MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, trackTitle)
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

            // A missing or recycled bitmap falls back to the placeholder.
            if (bitmap == null || bitmap.isRecycled()) {
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mEmptyCover);
            } else {
                // The session gets an immutable copy, so later recycling of the cached bitmap does
                // not affect published metadata.
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap.copy(bitmap.getConfig(), false));
            }

            mSession.setMetadata(metadataBuilder.build());
        };

        TrackList currentTrackList = mPlaybackManager.getCurrentTrackList();
        ThumbnailCacheManager thumbnailCacheManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        // Cue lists load artwork by the cue sheet's track id; other lists use the prepared track's
        // id.
        if (currentTrackList.getType() == TrackList.Type.CUE) {
            mLoadThumbnailTask = thumbnailCacheManager.getLargeArtwork(mPlaybackManager.getCurrentCueSheet().getTrackId(), cacheListener);//TODO save old big thumbnail?
        } else {
            mLoadThumbnailTask = thumbnailCacheManager.getLargeArtwork(id, cacheListener);
        }
    }

    @Override
    public void onLoadChildren(final String parentMediaId, final Result<List<MediaItem>> result) {
        List<MediaItem> mediaItems = new ArrayList<>();
        // Reads back the state this service last set on its own session.
        PlaybackStateCompat playbackStateCompat = mSession.getController().getPlaybackState();

        // Clear a previous error state so the browsed items are shown.
        if (playbackStateCompat != null && (playbackStateCompat.getState() == PlaybackStateCompat.STATE_ERROR)) {
            PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_NONE, -1, 0.0f);

            mSession.setPlaybackState(playbackStateBuilder.build());
        }

        // The root always lists the folders section; favourites and most played appear only when
        // the database has entries for them.
        if (MEDIA_ID_ROOT.equals(parentMediaId)) {
            mediaItems.add(buildFoldersAndPlaylistsMediaItem());

            if (DatabaseUtils.hasFavorites()) {
                mediaItems.add(buildFavoritesMediaItem());
            }

            if (DatabaseUtils.hasMostPlayed()) {
                mediaItems.add(buildMostListeningMediaItem());
            }
        } else if ("__folders_playlists__/".equals(parentMediaId)) {
            mediaItems.add(buildAllMusicMediaItem());

            Cursor cursor = queryFoldersAndPlaylists();

            if (cursor != null) {
                mediaItems.addAll(buildFoldersAndPlaylistsList(cursor));

                cursor.close();
            }
        }

        // Any other parent id, including the playable items' ids, gets an empty list; the result
        // is always sent synchronously.
        result.sendResult(mediaItems);
    }

    private Cursor queryFoldersAndPlaylists() {
        String[] projection = new String[]{
                "_id",
                "name",
                "type",
                "data1"
        };
        SortStateSaver.SortOrderLibrary sortOrderLibrary = SortStateSaver.getSortOrderLibrary();

        String sortColumn = "name";
        // Library sort by date sorts on _id, any other order on name, with direction from the
        // preference; date descending gives "_id COLLATE LOCALIZED DESC".
        switch (sortOrderLibrary) {
            case date:
                sortColumn = "_id";
                break;
        }
        String sortOrder = sortColumn + " COLLATE LOCALIZED " + (sortOrderLibrary.descending ? "DESC" : "ASC");

        // The type column holds enum ordinals, so cue lists are excluded by the ordinal; this
        // relies on the stored values following the enum's order.
        String selection = "type != ?";
        String[] selectionArgs = new String[]{String.valueOf(TrackList.Type.CUE.ordinal())};

        return MDPlayerApplication.getInstance().getContentResolver().query(
                MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACK_LISTS_CUSTOM_NOT_EMPTY,  // The content URI of the non-empty track lists
                projection,                             // The columns to return for each row
                selection,                              // Selection criteria
                selectionArgs,                          // Selection criteria
                sortOrder);                             // The sort order for the returned rows
    }

    private List<MediaItem> buildFoldersAndPlaylistsList(Cursor data) {
        List<MediaItem> foldersAndPlaylistsList = new ArrayList<>();

        if (data == null) {
            return foldersAndPlaylistsList;
        }

        int indexId = data.getColumnIndex("_id");
        int indexType = data.getColumnIndex("type");
        int indexName = data.getColumnIndex("name");
        // If any needed column is missing, no item is built.
        if (indexId == -1 || indexType == -1 || indexName == -1) {
            return foldersAndPlaylistsList;
        }

        if (data.moveToFirst()) {
            do {
                long itemId = data.getInt(indexId);
                // The stored ordinal is mapped back through values(), so it has to be a valid
                // index into the enum.
                int typeIndex = data.getInt(indexType);
                foldersAndPlaylistsList.add(buildPlaylistMediaItem(itemId, data.getString(indexName),
                        getPlaylistIconUri(TrackList.Type.values()[typeIndex])));
            } while (data.moveToNext());
        }

        return foldersAndPlaylistsList;
    }

    private String getPlaylistIconUri(TrackList.Type type) {
        String icUri;

        // FOLDER lists get the folder icon; every other type gets the custom playlist icon.
        switch (type) {
            case FOLDER:
                icUri = URI_ICON_PLAYLIST_FOLDER;
                break;
            default:
                icUri = URI_ICON_PLAYLIST_CUSTOM;
                break;
        }

        return icUri;
    }

    private MediaItem buildFoldersAndPlaylistsMediaItem() {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("__folders_playlists__/")
                .setTitle(getString(R.string.folders_playlists_title))
                .setIconUri(Uri.parse(URI_ICON_FOLDERS_AND_PLAYLISTS))
                .build();

        // The only browsable item; a client opens it with onLoadChildren, which lists its
        // children.
        return new MediaItem(description, MediaItem.FLAG_BROWSABLE);
    }

    private MediaItem buildFavoritesMediaItem() {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("__favorites__")
                .setTitle(getString(R.string.auto_favorites_title))
                .setIconUri(Uri.parse(URI_ICON_FAVORITES))
                .build();

        // Playable rather than browsable, so a client plays the whole favourites section directly
        // through play-from-id.
        return new MediaItem(description, MediaItem.FLAG_PLAYABLE);
    }

    private MediaItem buildMostListeningMediaItem() {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("__most_listening__")
                .setTitle(getString(R.string.auto_most_listening_title))
                .setIconUri(Uri.parse(URI_ICON_MOST_LISTENING))
                .build();

        return new MediaItem(description, MediaItem.FLAG_PLAYABLE);
    }

    private MediaItem buildAllMusicMediaItem() {
        return buildPlayableMediaItem("__all_music__", getString(R.string.all_music_title), URI_ICON_ALL_MUSIC);
    }

    private MediaItem buildPlaylistMediaItem(long id, String name, String icUri) {
        // Prefixes the section id, so list 42 gets "__folders_playlists__/42"; the playback side
        // has to parse this form.
        return buildPlayableMediaItem("__folders_playlists__/" + id, name, icUri);
    }

    private MediaItem buildPlayableMediaItem(String mediaId, String name, String uriIcon) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(mediaId)
                .setTitle(name)
                .setIconUri(Uri.parse(uriIcon))
                .build();

        return new MediaItem(description, MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Extends {@link BaseMediaSessionCallback} with custom actions callback implementation.
     */
    private final class MediaSessionCallback extends BaseMediaSessionCallback {
        MediaSessionCallback(PlaybackService playbackService,
                             PlaybackManager playbackManager,
                             BaseMediaSessionCallback.Listener listener) {
            super(playbackService, playbackManager, listener);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // A favourite press on a cue list or with no list fails this test and falls through to
            // the unsupported-action log.
            if (CUSTOM_ACTION_FAVORITE.equals(action)
                    && mPlaybackManager.getCurrentTrackList() != null
                    && mPlaybackManager.getCurrentTrackList().getType() != TrackList.Type.CUE) {
                mPlaybackService.toggleFavorite(false);
                // The root is refreshed because the favourites section appears only while
                // DatabaseUtils.hasFavorites is true.
                notifyChildrenChanged(MEDIA_ID_ROOT);
                updatePlaybackState();
            } else if (CUSTOM_ACTION_SHUFFLE.equals(action)) {
                mPlaybackService.toggleShuffle(false);
                updatePlaybackState();
                // Shuffling changes the play order, so the queue is rebuilt along with the state.
                updateQueue();
            } else if (CUSTOM_ACTION_REPEAT.equals(action)) {
                // Repeat changes only the loop mode, so the queue stays as it is and only the
                // repeat icon changes.
                mPlaybackService.toggleRepeat(false);
                updatePlaybackState();
            } else {
                Logger.e(TAG, "Unsupported action: " + action);
            }
        }

        @Override
        public void onPlayFromSearch(final String query, final Bundle extras) {
            // The spoken query and its extras are wrapped together and handed to the playback
            // service, which chooses what to play.
            VoiceSearchParams voiceSearchParams = new VoiceSearchParams(query, extras);
            Log.d(TAG, "#vsearch# MBS.onPlayFromSearch() voiceSearchParams: " + voiceSearchParams);
            mPlaybackService.playFromSearch(voiceSearchParams);

            AnalyticsEventHelper.sendButtonClickEvent(R.string.ga_voice_search_from_auto);
        }
    }
}
