/*
 * Runs music playback as a bound and started Android service. It owns one CustomPlayer with its
 * audio effects, a media session, the foreground media notification, home-screen widget updates
 * and a Wearable data-layer link to a watch app. Commands arrive as start intents, as broadcasts
 * to the private mReceiver, as binder calls and as watch messages; most watch messages are turned
 * into local broadcasts so that mReceiver handles them on one path. The list and position come
 * from the PlaybackManager singleton, and a track change runs preparePlayer, then onTrackChanged,
 * then either play or a state broadcast with widget, remote-control and watch refreshes. A
 * background HandlerThread times volume ramps and fast seeks and posts the player calls back to
 * the main looper, while watch payloads are built on RxJava schedulers and tracked in one
 * CompositeDisposable that onDestroy disposes.
 */
package biz.valnonix.mdplayer.playback;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.collection.LongSparseArray;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.analytics.AnalyticsEventHelper;
import biz.valnonix.mdplayer.analytics.AnalyticsMisc;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.cue.CueSheetWrapper;
import biz.valnonix.mdplayer.cue.FileData;
import biz.valnonix.mdplayer.cue.TrackData;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.gmsmodels.WearTrackInfo;
import biz.valnonix.mdplayer.gmsmodels.WearTrackListInfo;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.SearchHelper;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.models.QueryParams;
import biz.valnonix.mdplayer.models.TrackInfo;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.models.VoiceSearchParams;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;
import biz.valnonix.mdplayer.widgets.WidgetManager;
import biz.valnonix.utils.RxUtils;
import biz.valnonix.utils.anroid.models.NotificationChannelInfo;
import biz.valnonix.utils.models.Action1;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import java8.util.Optional;

public class PlaybackService extends Service implements MessageApi.MessageListener {

    /**
     * Public action names. Those added to the filter in onCreate reach mReceiver as broadcasts;
     * the WIDGET_ actions, PLAY_PREVIEW and START_FROM_WEAR_APP are handled only in
     * onStartCommand. The three REQUEST_ actions that arrive as start intents are sent out again
     * as broadcasts, so mReceiver does their work on the same path as watch messages.
     */
    public static final String ACTION_PLAY_PAUSE_LEAVE_FOREGROUND    = "biz.valnonix.mdplayer.PLAY_PAUSE_LEAVE_FOREGROUND";
    public static final String ACTION_PLAY_PAUSE_PREVIEW             = "biz.valnonix.mdplayer.PLAY_PAUSE_PREVIEW";
    public static final String ACTION_CLOSE_NOTIFICATION             = "biz.valnonix.mdplayer.CLOSE_NOTIFICATION";
    public static final String ACTION_STOP                           = "biz.valnonix.mdplayer.STOP";
    public static final String ACTION_NEXT                           = "biz.valnonix.mdplayer.NEXT";
    public static final String ACTION_PREVIOUS                       = "biz.valnonix.mdplayer.PREVIOUS";
    public static final String ACTION_TO_PLAY_POS                    = "biz.valnonix.mdplayer.TO_PLAY_POS";
    public static final String ACTION_PLAYBACK_LIST_CHANGED          = "biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED";
    public static final String ACTION_WIDGET_PLAY_PAUSE_STOP_FOREGROUND = "biz.valnonix.mdplayer.WIDGET_PLAY_PAUSE_STOP_FOREGROUND";
    public static final String ACTION_WIDGET_NEXT                    = "biz.valnonix.mdplayer.WIDGET_NEXT";
    public static final String ACTION_WIDGET_PREVIOUS                = "biz.valnonix.mdplayer.WIDGET_PREVIOUS";
    public static final String ACTION_WIDGET_REPEAT                  = "biz.valnonix.mdplayer.WIDGET_REPEAT";
    public static final String ACTION_WIDGET_SHUFFLE                 = "biz.valnonix.mdplayer.WIDGET_SHUFFLE";
    public static final String ACTION_PLAY_PREVIEW                   = "biz.valnonix.mdplayer.PLAY_PREVIEW";
    public static final String ACTION_START_FROM_WEAR_APP            = "biz.valnonix.mdplayer.START_FROM_WEAR_APP";
    public static final String ACTION_REQUEST_PLAYLISTS              = "biz.valnonix.mdplayer.REQUEST_PLAYLISTS";
    public static final String ACTION_REQUEST_STATE                  = "biz.valnonix.mdplayer.REQUEST_STATE";
    public static final String ACTION_REQUEST_METADATA               = "biz.valnonix.mdplayer.REQUEST_METADATA";
    /**
     * EXTRA_POS carries a list index for TO_PLAY_POS and for the watch starts of a playlist or a
     * single track. EXTRA_START_PLAYBACK makes next, previous and TO_PLAY_POS play even when
     * paused; EXTRA_SHOW_TOASTS is read with a default of true. EXTRA_BIND_FROM_SERVICE marks a
     * bind that must not count as the playback screen binding.
     */
    public static final String EXTRA_POS                             = "play_pos";
    public static final String EXTRA_START_PLAYBACK                  = "is_playing";
    public static final String EXTRA_SHOW_TOASTS                     = "show_toasts";
    public static final String EXTRA_BIND_FROM_SERVICE               = "bind_from_service";
    /**
     * PLAYBACK_STATE_CHANGED goes out after most state changes and PLAYBACK_QUEUE_CHANGED when the
     * list or shuffle order changes. DATABASE_TRACKS_DELETED is received too; mReceiver answers
     * it, like REQUEST_PLAYBACK_STATE, with a state broadcast and a widget refresh.
     */
    public static final String PLAYBACK_STATE_CHANGED                = "biz.valnonix.mdplayer.PLAYBACK_STATE_CHANGED";
    public static final String PLAYBACK_QUEUE_CHANGED                = "biz.valnonix.mdplayer.PLAYBACK_QUEUE_CHANGED";
    public static final String DATABASE_TRACKS_DELETED               = "biz.valnonix.mdplayer.DATABASE_TRACKS_DELETED";

    /**
     * One id serves the foreground notification, updateNotification and the request codes of the
     * notification button PendingIntents; those PendingIntents stay distinct because their intent
     * actions differ.
     */
    private static final int NOTIFICATION_ID                      = 1;
    /**
     * Passed to Bitmap.compress together with PNG in createAssetFromBitmap; PNG is lossless and
     * ignores the quality value.
     */
    private static final int BITMAP_QUALITY                       = 100;
    /**
     * Delays in milliseconds: 500 between dismissing a preview and resuming the regular track,
     * 2000 between a headset plug-in and the resume.
     */
    private static final int DELAY_AFTER_STOP_PREVIEW             = 500;
    private static final int DELAY_BEFORE_RESUME                  = 2000;
    /**
     * Volume ramp settings for ServiceHandler. A ramp starts from FADEOUT_MIN * 0.5 = 0.1, adds
     * FADEOUT_STEP every 150 ms and ends once the level exceeds FADEOUT_MAX. With float rounding,
     * ten additions of 0.1 give about 1.0000001, so the ninth step (0.2, 0.3, ... up to that
     * value) ends the ramp, 8 × 150 = 1200 ms after it began.
     */
    private static final float FADEOUT_MAX                        = 1.0f;
    private static final float FADEOUT_MIN                        = 0.2f;
    private static final float FADEOUT_STEP                       = 0.1f;
    private static final int FADEOUT_STEP_DURATION                = 150;
    private static final int FADEOUT_DURATION                     = 1200;
    /**
     * Fast seek moves by 2000 ms times a multiplier that starts at 0, grows by one per call up to
     * 30 and falls back to 0 after 500 ms without a call. Example: with calls arriving faster than
     * 500 ms apart, the first call seeks by 0 and the next ones by 2, 4 and 6 seconds, up to a cap
     * of 60 seconds per call.
     */
    public static final int    FAST_SEEK_DELAY                    = 300;
    private static final int FAST_SEEK_RESET_DELAY                = 500;
    private static final int FAST_SEEK_LENGTH                     = 2000;
    /**
     * Private actions used only inside this service, all added to the receiver filter in onCreate.
     * Most are the broadcasts onMessageReceived sends for watch requests; ACTION_PLAY and
     * PLAY_PAUSE_STOP_FOREGROUND are the plain play and play/pause commands.
     */
    private static final String ACTION_PLAY                       = "biz.valnonix.mdplayer.PLAY";
    private static final String ACTION_PLAY_PAUSE_STOP_FOREGROUND = "biz.valnonix.mdplayer.PLAY_PAUSE_STOP_FOREGROUND";
    private static final String ACTION_START_PLAYLIST             = "biz.valnonix.mdplayer.START_PLAYLIST";
    private static final String ACTION_REQUEST_QUEUE              = "biz.valnonix.mdplayer.REQUEST_QUEUE";
    private static final String ACTION_REQUEST_PLAYLIST_THUMBNAIL = "biz.valnonix.mdplayer.REQUEST_PLAYLISTS_THUMBNAIL";
    private static final String ACTION_REQUEST_TRACK_THUMBNAIL    = "biz.valnonix.mdplayer.REQUEST_QUEUE_THUMBNAIL";
    private static final String ACTION_TOGGLE_REPEAT              = "biz.valnonix.mdplayer.TOGGLE_REPEAT";
    private static final String ACTION_TOGGLE_SHUFFLE             = "biz.valnonix.mdplayer.TOGGLE_SHUFFLE";
    private static final String ACTION_TOGGLE_CURRENT_FAVORITE    = "biz.valnonix.mdplayer.TOGGLE_CURRENT_FAVORITE";
    private static final String ACTION_START_FAVORITES_PLAYLIST       = "biz.valnonix.mdplayer.START_FAVORITES_PLAYLIST";
    private static final String ACTION_START_MOST_LISTENING_PLAYLIST  = "biz.valnonix.mdplayer.START_MOST_LISTENING_PLAYLIST";
    private static final String REQUEST_PLAYBACK_STATE            = "biz.valnonix.mdplayer.REQUEST_PLAYBACK_STATE";
    private static final String ACTION_REQUEST_SEARCH             = "biz.valnonix.mdplayer.REQUEST_SEARCH";
    private static final String ACTION_START_SINGLE_TRACK_PLAYLIST= "biz.valnonix.mdplayer.START_SINGLE_TRACK_PLAYLIST";
    /**
     * Extra keys for watch requests: the list index of a wanted thumbnail, read with -1 when
     * missing, and the search text.
     */
    private static final String EXTRA_THUMBNAIL_POS               = "thumbnail_pos";
    private static final String EXTRA_QUERY                       = "query";
    private static final String TAG                               = PlaybackService.class.getSimpleName();
    /**
     * Compared with NetworkInfo.getTypeName in analyticsEventReceiver. As final String fields set
     * from literals they are constant variables, which lets them serve as switch labels.
     */
    private final String         NETWORK_TYPE_WIFI                = "WIFI";
    private final String         NETWORK_TYPE_MOBILE              = "MOBILE";

    /**
     * Message path sent to every connected watch node when a playlist chosen on the watch yields
     * no track list.
     */
    private static final String WEARABLE_PATH_ERROR_PLAYLIST_START = "/error_playlist_start";

    /**
     * One pending artwork load per consumer: notification, small widget, large widget, media
     * session and watch. Each new request for a consumer cancels the task it replaces before
     * starting, and onDestroy cancels whatever is left. The fields are static, so they belong to
     * the class rather than to one service instance.
     */
    private static ThumbnailCacheManager.CacheArtworkTask mLoadNotificationThumbnailTask;
    private static ThumbnailCacheManager.CacheArtworkTask mLoadWidgetSmallThumbnailTask;
    private static ThumbnailCacheManager.CacheArtworkTask mLoadWidgetLargeThumbnailTask;
    private static ThumbnailCacheManager.CacheArtworkTask mLoadRemoteControlThumbnailTask;
    private static ThumbnailCacheManager.CacheArtworkTask mLoadWearableAppThumbnailTask;

    /**
     * The last lists sent to the watch: mWearQueue holds the play queue or the search results,
     * whichever was sent last, and mWearTrackLists the playlists. Watch commands address entries
     * by index into these lists, so each is guarded by its own monitor and cleared after a start
     * command has used an index.
     */
    private final List<WearTrackInfo> mWearQueue = new ArrayList<>();
    private final List<WearTrackListInfo> mWearTrackLists = new ArrayList<>();
    private AudioManager mAudioManager;
    private CustomPlayer mCustomPlayer;
    /**
     * Track loaded into mCustomPlayer, or null when the last prepare failed. It can differ from
     * the playback list's current track, so toggleFavorite, initFromWidget and savePlaybackState
     * compare the two ids before acting.
     */
    private TrackInfo mPreparedTrackInfo;
    private GoogleApiClient mGoogleApiClient;
    private MediaStoreContentObserver mContentObserver;
    private ExternalMediaActionListener mExternalMediaActionListener;
    /**
     * True while a client bound without EXTRA_BIND_FROM_SERVICE; closing the notification then
     * only pauses instead of resetting the player.
     */
    private boolean mBoundToPlaybackActivity = false;
    /**
     * Set when a preview start paused regular playback, so dismissPreview knows to resume it and
     * onUnbind keeps the player.
     */
    private boolean mPausedByPreview = false;
    /**
     * Written only inside ServiceHandler's main-thread posts, read by fastForward and rewind.
     */
    private int mFastSeekMultiplicator = 0;
    private boolean mPreviewInitiated = false;
    /**
     * Set when focus loss paused running playback. While true, onUnbind keeps the player prepared
     * and a headset plug-in does not schedule a resume.
     */
    private boolean mPausedByAudioFocusChange = false;
    private MediaSessionCompat mMediaSession;
    private ComponentName mMediaButtonReceiver;
    private PlaybackStateCompat.Builder mStateBuilder;
    private int mPreviewPlayPos;
    /**
     * Kept so onRebind can prepare the same preview again after onUnbind reset the player, seeking
     * to the mPreviewPlayPos saved there.
     */
    private Uri mPreviewUri;
    /**
     * Runs on mHandlerThread; carries volume ramps, fast-seek timing, delayed mPlay and the widget
     * update runnables.
     */
    private ServiceHandler mHandler;
    private final HandlerThread mHandlerThread = new HandlerThread("PlaybackServiceHandler");
    private Equalizer mEqualizer;
    private BassBoost mBassBoost;
    private Virtualizer mVirtualizer;
    private final IBinder mBinder = new PlaybackServiceBinder();
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Cached notification content including the artwork URI. onTrackChanged empties it, so play
     * composes fresh content for a new track, and pauseStopForeground redraws only a cached copy.
     */
    private Optional<NotificationInfo> notificationInfo = Optional.empty();

    /**
     * Returns null until the user has chosen a playlist, even though the player may already hold a
     * track of the default list.
     */
    public TrackInfo getPreparedTrackInfo(){
        return PlaybackManager.getInstance().wasPlaylistSelectedByUser() ? mPreparedTrackInfo : null;
    }

    @Override
    public void onCreate() {
        // The thread must run before its looper is read, and mHandler must exist before init,
        // because updateWidgets posts to it.
        mHandlerThread.start();
        mHandler = new ServiceHandler(mHandlerThread.getLooper(), this);

        // Observes the external audio table itself, not its descendants (notifyForDescendants is
        // false).
        mContentObserver = new MediaStoreContentObserver();
        getContentResolver().registerContentObserver(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, mContentObserver);

        mExternalMediaActionListener = new ExternalMediaActionListener();
        mExternalMediaActionListener.register(this);
        MusicGrabberService.startScan();

        // The player is created before the effects, which attach to its audio session id, and
        // before init prepares it.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mCustomPlayer = new CustomPlayer();

        // The equalizer result is passed in so bass boost and virtualizer are enabled only when
        // the equalizer also set up. When bass boost or virtualizer setup fails, the equalizer is
        // switched off as well, if it was created.
        if (!initBassAndVirtualizer(initEqualizer())){
            if (getEqualizer() != null)
                getEqualizer().setEnabled(false);
        }

        // Prepares the saved track at its saved position right away, so the first binder or widget
        // already sees a prepared player.
        init();

        // All actions mReceiver reacts to: this service's own commands, the broadcasts
        // onMessageReceived sends for watch requests, and the system headset-plug and
        // becoming-noisy broadcasts.
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ACTION_CLOSE_NOTIFICATION);
        intentFilter.addAction(ACTION_PLAY_PAUSE_LEAVE_FOREGROUND);
        intentFilter.addAction(ACTION_PLAY_PAUSE_STOP_FOREGROUND);
        intentFilter.addAction(ACTION_PLAY_PAUSE_PREVIEW);
        intentFilter.addAction(ACTION_STOP);
        intentFilter.addAction(ACTION_PLAY);
        intentFilter.addAction(ACTION_NEXT);
        intentFilter.addAction(ACTION_PREVIOUS);
        intentFilter.addAction(ACTION_TO_PLAY_POS);
        intentFilter.addAction(ACTION_PLAYBACK_LIST_CHANGED);
        intentFilter.addAction(REQUEST_PLAYBACK_STATE);
        intentFilter.addAction(DATABASE_TRACKS_DELETED);
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction(ACTION_REQUEST_STATE);
        intentFilter.addAction(ACTION_REQUEST_METADATA);
        intentFilter.addAction(ACTION_TOGGLE_REPEAT);
        intentFilter.addAction(ACTION_TOGGLE_SHUFFLE);
        intentFilter.addAction(ACTION_TOGGLE_CURRENT_FAVORITE);
        intentFilter.addAction(ACTION_REQUEST_QUEUE);
        intentFilter.addAction(ACTION_REQUEST_TRACK_THUMBNAIL);
        intentFilter.addAction(ACTION_REQUEST_PLAYLISTS);
        intentFilter.addAction(ACTION_REQUEST_PLAYLIST_THUMBNAIL);
        intentFilter.addAction(ACTION_START_PLAYLIST);
        intentFilter.addAction(ACTION_START_FAVORITES_PLAYLIST);
        intentFilter.addAction(ACTION_START_MOST_LISTENING_PLAYLIST);
        intentFilter.addAction(ACTION_REQUEST_SEARCH);
        intentFilter.addAction(ACTION_START_SINGLE_TRACK_PLAYLIST);

        // RECEIVER_NOT_EXPORTED limits app broadcasts to this app's own; protected system
        // broadcasts such as the headset plug are still delivered.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The Wearable link exists only when the companion package is installed; otherwise
        // mGoogleApiClient stays null and the watch update methods that check it return early.
        initGoogleApiClientWearable();
        subscribeOnAnalitycsEvents();

        mCustomPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Only the server-died error is handled here, by building a fresh player; every
                // other error returns false, leaving it unhandled by this listener.
                if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    // media server died: recreate the player from scratch
                    mCustomPlayer.stop();
                    mCustomPlayer.release();
                    mCustomPlayer = new CustomPlayer();
                    return true;
                }
                return false;
            }
        });

        super.onCreate();
    }

    /**
     * Registers analyticsEventReceiver for connectivity changes and screen-off; both only feed
     * analytics events.
     */
    private void subscribeOnAnalitycsEvents(){
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        ContextCompat.registerReceiver(this, analyticsEventReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        if (mGoogleApiClient != null)
            closeWearableApp();

        if (mEqualizer != null)
            mEqualizer.release();

        if (mBassBoost != null)
            mBassBoost.release();

        if (mVirtualizer != null)
            mVirtualizer.release();

        // The handler thread stops first. Focus is abandoned for both listeners because either the
        // regular or the preview path may hold it, and the media session is released and nulled.
        mHandlerThread.quit();
        mHandler.removeCallbacks(mPlay);
        unregisterReceiver(mReceiver);
        mAudioManager.abandonAudioFocus(mAfChangeListener);
        mAudioManager.abandonAudioFocus(mAfChangeListenerPreview);
        mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiver);
        if (mMediaSession != null) {
            mMediaSession.release();
            mMediaSession = null;
        }

        if (mGoogleApiClient != null) {
            Wearable.MessageApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }

        if (!mCompositeDisposable.isDisposed())
           mCompositeDisposable.dispose();

        getContentResolver().unregisterContentObserver(mContentObserver);
        mExternalMediaActionListener.unregister(this);
        // A pending artwork load would otherwise reach the destroyed service.
        for (ThumbnailCacheManager.CacheArtworkTask task : new ThumbnailCacheManager.CacheArtworkTask[]{
                mLoadNotificationThumbnailTask, mLoadWidgetSmallThumbnailTask, mLoadWidgetLargeThumbnailTask,
                mLoadRemoteControlThumbnailTask, mLoadWearableAppThumbnailTask}) {
            if (task != null) {
                task.cancel(true);
            }
        }

        // The player is reset and the notification removed last, after every listener and receiver
        // that could touch them has been removed.
        reset();
        stopForeground(true);

        unregisterReceiver(analyticsEventReceiver);

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        if (!mCustomPlayer.isPrepared()) {
            if (mPreviewInitiated) {
                initPreview(mPreviewUri);
            } else {
                init();
                sendStateChanged();
                updateWidgets();
                updateWearableAppMetadata();
            }
        }
        // Binds from other services carry EXTRA_BIND_FROM_SERVICE so they do not count as the
        // playback screen.
        if (!intent.getBooleanExtra(EXTRA_BIND_FROM_SERVICE, false)) {
            mBoundToPlaybackActivity = true;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (mPreviewInitiated && !isPlaying() && !mPausedByAudioFocusChange) {
            mPreviewPlayPos = getCurrentPosition();
            reset();
        } else if (!isPlaying() && !mPausedByAudioFocusChange && !mPausedByPreview) {
            savePlaybackState();
            reset();
        }
        if (!intent.getBooleanExtra(EXTRA_BIND_FROM_SERVICE, false)) {
            mBoundToPlaybackActivity = false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (!intent.getBooleanExtra(EXTRA_BIND_FROM_SERVICE, false)) {
            mBoundToPlaybackActivity = true;
        }
        getMediaSession();
        return mBinder;
    }

    /**
     * Creates the session lazily. The media-button component is picked from mPreviewInitiated only
     * while mMediaSession is null, so whichever receiver was chosen at creation stays in place for
     * the session's lifetime. The callback gets this service, the PlaybackManager and this
     * service's sendBroadcast.
     */
    private MediaSessionCompat getMediaSession() {
        if (mMediaSession == null) {
            if (mPreviewInitiated) {
                mMediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiverPreview.class.getName());
            } else {
                mMediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
            }
            mAudioManager.registerMediaButtonEventReceiver(mMediaButtonReceiver);
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaButtonReceiver);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);
            initPlaybackStateBuilder();
            mMediaSession = new MediaSessionCompat(this, TAG, mMediaButtonReceiver, pendingIntent);
            mMediaSession.setMediaButtonReceiver(pendingIntent);
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(new BaseMediaSessionCallback(this, PlaybackManager.getInstance(), this::sendBroadcast));
        }
        return mMediaSession;
    }

    /**
     * The builder is kept in mStateBuilder and reused by updateRemoteControl, which only changes
     * its state; the four advertised actions are set here once.
     */
    private void initPlaybackStateBuilder() {
        mStateBuilder = new PlaybackStateCompat.Builder();
        mStateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
    }

    /**
     * Attaches an equalizer with priority 0 to the player's audio session, applies the stored
     * settings string when there is one and sets the enabled state from preferences. Any
     * RuntimeException, from construction, parsing or applying, is logged and reported as false;
     * if it came after construction, mEqualizer is already non-null.
     */
    private boolean initEqualizer(){
        try {
            mEqualizer = new Equalizer(0, mCustomPlayer.getAudioSessionId());
            String presetEq = MDPlayerPreferences.getEqualizerCurrentSettings();
            if (presetEq != null) {
                Equalizer.Settings settings = new Equalizer.Settings(presetEq);
                setEqualizerProperties(settings);
            }
            mEqualizer.setEnabled(MDPlayerPreferences.getEqualizerOn());
        } catch (RuntimeException e) {
            Logger.e(TAG, e);
            return false;
        }

        return true;
    }

    public Equalizer getEqualizer() {
        return mEqualizer;
    }

    /**
     * Turning on applies the stored settings again, a preset or per-band levels; turning off sets
     * every band to 0 mB before disabling. Requires mEqualizer to be non-null.
     */
    public void setEqualizerEnabled(boolean on){
        if (on) {
            String equalizerSettings = MDPlayerPreferences.getEqualizerCurrentSettings();
            if (equalizerSettings != null) {
                setEqualizerProperties(new Equalizer.Settings(equalizerSettings));
            }
        } else {
            resetEqualizer();
        }
        mEqualizer.setEnabled(on);
    }

    /**
     * Settings whose band count differs from the device equalizer are refused with a warning. A
     * preset index from 0 to the preset count minus one wins over band levels; -1 or any
     * out-of-range index applies bandLevels band by band, and a failing band is logged and skipped
     * so the rest still apply. Example: a 5-band device given numBands 5, curPreset -1 and levels
     * {300, 0, 0, 0, -300} sets bands 0 to 4 to those millibel values.
     */
    public void setEqualizerProperties(Equalizer.Settings settings) {
        if (mEqualizer.getNumberOfBands() != settings.numBands || mEqualizer.getNumberOfBands() != settings.bandLevels.length){
            Logger.w(TAG, "setEqualizerProperties: Settings bands count is invalid");
        }
        else {
            if (settings.curPreset >= 0 && settings.curPreset < mEqualizer.getNumberOfPresets()) {
                try {
                    mEqualizer.usePreset(settings.curPreset);
                } catch (RuntimeException e) {
                    Logger.w(TAG, "setEqualizerProperties: Can't use preset: " , e);
                }
            }
            else {
                for (short i = 0; i < settings.numBands; i++) {
                    try {
                        mEqualizer.setBandLevel(i, settings.bandLevels[i]);
                    } catch (RuntimeException e) {
                        Logger.w(TAG, "setEqualizerProperties: Can't set band level: ", e);
                    }
                }
            }
        }
    }

    /**
     * Sets every band to 0 mB. The try wraps the whole loop, so the first failing band stops the
     * bands after it.
     */
    public void resetEqualizer(){
        try {
            for (short i = 0; i < mEqualizer.getNumberOfBands(); i++) {
                mEqualizer.setBandLevel(i, (short) 0);
            }
        } catch (RuntimeException e) {
            Logger.w(TAG, "Cannot set band level", e);
        }
    }

    /**
     * Creates bass boost and virtualizer on the player's session and restores their saved settings
     * when the strings are non-empty. Both are enabled only when the tune preference is on and the
     * equalizer succeeded. Any exception, including a parse error in a saved string, returns
     * false; a failure after the bass boost was built leaves mBassBoost set while mVirtualizer may
     * stay null.
     */
    private boolean initBassAndVirtualizer(boolean equalizerSuccess){
        try {
            mBassBoost = new BassBoost(0, mCustomPlayer.getAudioSessionId());
            String bassBoost = MDPlayerPreferences.getBassBoostSettings();
            if (!TextUtils.isEmpty(bassBoost)) {
                BassBoost.Settings bs = new BassBoost.Settings(bassBoost);
                mBassBoost.setProperties(bs);
            }
            mVirtualizer = new Virtualizer(0, mCustomPlayer.getAudioSessionId());
            String virtualizer = MDPlayerPreferences.getVirtualizerSettings();
            if (!TextUtils.isEmpty(virtualizer)){
                Virtualizer.Settings vs = new Virtualizer.Settings(virtualizer);
                mVirtualizer.setProperties(vs);
            }
            mBassBoost.setEnabled(MDPlayerPreferences.getTuneOn() && equalizerSuccess);
            mVirtualizer.setEnabled(MDPlayerPreferences.getTuneOn() && equalizerSuccess);
        } catch (Exception e) {
            Logger.e(TAG, e);
            return false;
        }

        return true;
    }

    public BassBoost getBassBoost() {
        return mBassBoost;
    }

    public Virtualizer getVirtualizer() {
        return mVirtualizer;
    }

    /**
     * True only when all three effect objects were created; it says nothing about whether they are
     * enabled.
     */
    public boolean getEffectsInitialized(){
        return (mEqualizer != null && mBassBoost != null && mVirtualizer != null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent; it is only answered with START_STICKY.
        if (intent == null) {
            return START_STICKY;
        }

        String action = intent.getAction();
        Log.d(TAG, "#cmnd# PlaybackService.onStartCommand() action: " + action);

        // A widget tap can come while nothing is prepared, so initFromWidget loads the list first,
        // falling back to all music, and restores the saved position. This play/pause pauses with
        // the notification removed, unlike the notification button, which keeps it.
        if (ACTION_WIDGET_PLAY_PAUSE_STOP_FOREGROUND.equals(action)) {
            if (!isPrepared()) {
                initFromWidget();
                play();
            } else if (isPlaying()) {
                pauseStopForeground(true);
            } else {
                play();
            }
        } else if (ACTION_WIDGET_NEXT.equals(action)) {
            if (!isPrepared()) {
                initFromWidget();
            }
            // Widget next and previous pass playing = false, yet still play when the player is
            // currently playing, since next and previous also test isPlaying().
            next(/* playing = */ false);
        } else if (ACTION_WIDGET_PREVIOUS.equals(action)) {
            if (!isPrepared()) {
                initFromWidget();
            }
            previous(/* playing = */ false);
        } else if (ACTION_WIDGET_REPEAT.equals(action)) {
            if (!isPrepared()) {
                initFromWidget();
            }
            toggleRepeat();
        } else if (ACTION_WIDGET_SHUFFLE.equals(action)) {
            if (!isPrepared()) {
                initFromWidget();
            }
            toggleShuffle();
        } else if (ACTION_PLAY_PREVIEW.equals(action)) {
            // Starting a preview pauses regular playback and records that in mPausedByPreview, so
            // dismissPreview can resume it; the preview then replaces the track in the shared
            // player from position 0.
            if (isPlaying()) {
                pauseStopForeground(true);
                mPausedByPreview = true;
            } else {
                stopForeground(true);
                mPausedByPreview = false;
            }
            mPreviewPlayPos = 0;
            mPreviewUri = intent.getData();
            initPreview(mPreviewUri);
        } else if (ACTION_START_FROM_WEAR_APP.equals(action)) {
            // Makes sure something is prepared before state and metadata are pushed to the watch.
            if (!isPrepared()) {
                initFromWidget();
            }
            updateWearableAppState();
            updateWearableAppMetadata();
        } else if (ACTION_REQUEST_PLAYLISTS.equals(action)) {
            // These three requests are only sent out again as broadcasts, so mReceiver handles
            // them.
            Intent playlistBroadcast = new Intent(ACTION_REQUEST_PLAYLISTS);
            sendBroadcast(playlistBroadcast);
        } else if (ACTION_REQUEST_STATE.equals(action)) {
            Intent broadcastState = new Intent(ACTION_REQUEST_STATE);
            sendBroadcast(broadcastState);
        } else if (ACTION_REQUEST_METADATA.equals(action)) {
            Intent broadcastMetadata = new Intent(ACTION_REQUEST_METADATA);
            sendBroadcast(broadcastMetadata);
        } else if (!mCustomPlayer.isPrepared()) {
            init();
            sendStateChanged();
        } else {
            updateWidgets();
        }
        return START_STICKY;
    }

    /**
     * Prepares the list's current track at the position saved by PlaybackStateSaver, then runs the
     * track-change bookkeeping and refreshes widgets. Clearing mPreviewInitiated makes a later
     * onRebind prepare regular playback instead of a preview.
     */
    private void init() {
        int initPlayPos = PlaybackStateSaver.getPlaybackPosition();
        mPreparedTrackInfo = PlaybackManager.getInstance().getCurrentPlaybackList().preparePlayer(mCustomPlayer, initPlayPos, mOnCompletion);
        onTrackChanged();
        updateWidgets();
        mPreviewInitiated = false;
    }

    /**
     * Unlike init, an empty list is first replaced by all music, and the saved position is applied
     * only when the prepared track is the list's current track, so a position saved for one track
     * is not applied to another. Both preview flags are cleared, ending any preview state.
     */
    private void initFromWidget() {
        if (PlaybackManager.getInstance().getCurrentPlaybackList().isEmpty()) {
            PlaybackManager.getInstance().setCurrentPlaybackList(TrackListsManager.getAllMusicTrackList());
        }
        mPreparedTrackInfo = PlaybackManager.getInstance().getCurrentPlaybackList().preparePlayer(mCustomPlayer, mOnCompletion);
        onTrackChanged();
        if ((mPreparedTrackInfo != null)
                && (PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo() != null)
                && (mPreparedTrackInfo.getId() == PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo().getId())) {
            mCustomPlayer.seekTo(PlaybackStateSaver.getPlaybackPosition());
        }
        updateWidgets();
        updateWearableAppMetadata();
        mPausedByPreview = false;
        mPreviewInitiated = false;
    }

    /**
     * Loads the file URI into the shared player in place of the list track. mPreviewPlayPos is 0
     * for a fresh preview and the position onUnbind saved when rebinding. onTrackChanged runs too,
     * which drops the cached notification.
     */
    public void initPreview(Uri uri) {
        mPreparedTrackInfo = FilePreviewPlayback.preparePlayer(mCustomPlayer, uri);
        onTrackChanged();
        mCustomPlayer.seekTo(mPreviewPlayPos);
        mPreviewInitiated = true;
    }

    /**
     * Nothing is persisted until the user has chosen a playlist, so a default list does not
     * overwrite the saved state. The player position is saved only when the prepared track is the
     * list's current track; an idle player, a null track or any id mismatch saves 0. Example:
     * track 42 current and prepared at 95,000 ms saves 95000.
     */
    private void savePlaybackState() {
        if (!PlaybackManager.getInstance().wasPlaylistSelectedByUser()) return;

        PlaybackManager.getInstance().saveStateToSharedPrefs();
        TrackInfo currentTrackInfo = PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo();
        if (!isPrepared() || currentTrackInfo == null || mPreparedTrackInfo == null) {
            PlaybackStateSaver.savePlaybackPosition(0);
        } else {
            PlaybackStateSaver.savePlaybackPosition(mPreparedTrackInfo.getId() == currentTrackInfo.getId() ? getCurrentPosition() : 0);
        }
    }

    private void reset(){
        mCustomPlayer.reset();
    }

    /**
     * User-initiated play: marks the playlist as chosen, which lets state saving begin, then plays
     * with toasts.
     */
    private void play(){
        PlaybackManager.getInstance().markPlaylistAsSelectedByUser(true);
        play(true);
    }

    /**
     * Three outcomes. With a prepared player it drops preview focus and requests regular focus;
     * only when granted does it start, enter foreground with a notification and refresh the
     * session state, broadcast listeners, widgets and watch. With no prepared track but a
     * non-empty list it moves on with next(true). Otherwise it reports failure and leaves
     * foreground. A denied focus request does nothing further.
     */
    public void play(boolean showToasts) {
        if (mCustomPlayer.isPrepared()) {
            mAudioManager.abandonAudioFocus(mAfChangeListenerPreview);
            int result = mAudioManager.requestAudioFocus(mAfChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // The session first gets only the app logo as art; updateRemoteControl later sets
                // title, artist, album, duration and cover.
                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(getResources(), R.drawable.about_ic_logo_md_full))
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, BitmapFactory.decodeResource(getResources(), R.drawable.about_ic_logo_md_full))
                        .build();
                getMediaSession().setMetadata(metadata);
                getMediaSession().setActive(true);
                mCustomPlayer.start();

                // Reuses the cached content, which already has artwork, while the track is
                // unchanged, or composes it from the prepared track; either way it is marked
                // playing. startForeground posts it at once, then loadThumbnail redraws it with
                // the cover and caches that copy.
                getCachedNotificationInfo()
                        .or(() -> Optional.of(composeNotificationInfo(mPreparedTrackInfo, MDPlayerPreferences.getTrackDisplayOption())))
                        .map(notificationInfo -> notificationInfo.setPlaying(true))
                        .ifPresent(notificationInfo -> {
                            startForeground(NOTIFICATION_ID, buildNotification(this, getMediaSession().getSessionToken(), notificationInfo));

                            updateRemoteControl();
                            sendStateChanged();
                            loadThumbnail(thumbnail -> {
                                NotificationInfo newNotificatioInfo = notificationInfo.setImage(thumbnail);
                                setCachedNotificationInfo(newNotificatioInfo);
                                updateNotification(newNotificatioInfo);
                            });
                            updateWidgets();
                            updateWearableAppState();
                        });
            }
        } else if ((mPreparedTrackInfo == null) && PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentPlayList().size() > 0) {
            // A null prepared track with a non-empty list means the last prepare failed, so
            // next(true) tries the following tracks.
            next(/* playing = */ true);
        } else {
            if (showToasts) {
                ToastUtils.makeToast(getString(R.string.unable_to_play));
            }
            sendStateChanged();
            updateWidgets();
            stopForeground(true);
        }
    }

    /**
     * Preview counterpart of play: swaps regular focus for preview focus and starts, with no
     * notification, session or widget update. A denied focus request leaves the preview silent.
     */
    private void playPreview() {
        if (mCustomPlayer.isPrepared()) {
            mAudioManager.abandonAudioFocus(mAfChangeListener);
            int result = mAudioManager.requestAudioFocus(mAfChangeListenerPreview, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mCustomPlayer.start();
            }
        } else {
            ToastUtils.makeToast(getString(R.string.unable_to_play));
            stopForeground(true);
        }
    }

    /**
     * The caller's completion listener is installed only if playback actually started; it replaces
     * mOnCompletion until startPlaybackFromPreview puts that back.
     */
    public void playPreview(MediaPlayer.OnCompletionListener listener) {
        playPreview();
        if (mCustomPlayer.isPlaying()) {
            mCustomPlayer.setOnCompletionListener(listener);
        }
    }

    public void pausePreview() {
        if (isPlaying()) {
            mCustomPlayer.pause();
        }
    }

    /**
     * Pauses the preview. If the preview had interrupted regular playback, the saved track is
     * prepared again and mPlay runs 500 ms later through mHandler.
     */
    public void dismissPreview() {
        pausePreview();
        if (mPausedByPreview) {
            init();
            mHandler.postDelayed(mPlay, DELAY_AFTER_STOP_PREVIEW);
        }
    }

    /**
     * Turns the running preview into regular playback: the list's current track info becomes the
     * prepared track, mOnCompletion is restored so list advancing works again, and regular focus
     * replaces preview focus. While playing, a fresh foreground notification is posted and then
     * redrawn with artwork.
     */
    public void startPlaybackFromPreview() {
        mPreparedTrackInfo = PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrackInfo();
        onTrackChanged();
        mCustomPlayer.setOnCompletionListener(mOnCompletion);
        mAudioManager.abandonAudioFocus(mAfChangeListenerPreview);
        if (isPlaying()) {
            NotificationInfo notificationInfo = composeNotificationInfo(mPreparedTrackInfo, MDPlayerPreferences.getTrackDisplayOption()).setPlaying(true);
            startForeground(NOTIFICATION_ID, buildNotification(this, getMediaSession().getSessionToken(), notificationInfo));
            loadThumbnail(thumbnail -> {
                NotificationInfo newNotificatioInfo = notificationInfo.setImage(thumbnail);
                setCachedNotificationInfo(newNotificatioInfo);
                updateNotification(newNotificatioInfo);
            });
            updateRemoteControl();
        }
        sendStateChanged();
        updateWidgets();
        mPausedByPreview = false;
        mAudioManager.requestAudioFocus(mAfChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Builds the media-style notification with previous, play/pause and next as actions 0 to 2,
     * all shown in the compact view. Each action is a broadcast to mReceiver; next and previous
     * carry EXTRA_START_PLAYBACK so they play even from pause. The large icon is decoded
     * synchronously from the artwork URI, and an IOException leaves it empty.
     */
    private static Notification buildNotification(Context context, MediaSessionCompat.Token token, NotificationInfo notificationInfo) {
        NotificationCompat.Action playPauseAction = new NotificationCompat.Action(
                notificationInfo.isPlaying ? R.drawable.btn_pause_notif : R.drawable.btn_play_notif,
                "Play",
                PendingIntent.getBroadcast(context,
                        NOTIFICATION_ID,
                        new Intent(ACTION_PLAY_PAUSE_LEAVE_FOREGROUND),
                        0));
        NotificationCompat.Action nextAction = new NotificationCompat.Action(
                R.drawable.btn_next_notif,
                "Next",
                PendingIntent.getBroadcast(context,
                        NOTIFICATION_ID,
                        new Intent(ACTION_NEXT).putExtra(PlaybackService.EXTRA_START_PLAYBACK, true),
                        0));
        NotificationCompat.Action previousAction = new NotificationCompat.Action.Builder(
                R.drawable.btn_prev_notif,
                "Previous",
                PendingIntent.getBroadcast(context,
                        NOTIFICATION_ID,
                        new Intent(ACTION_PREVIOUS).putExtra(PlaybackService.EXTRA_START_PLAYBACK, true),
                        0))
                .build();

        Bitmap image = null;
        if (notificationInfo.image != null) {
            try {
                image = MediaStore.Images.Media.getBitmap(context.getContentResolver(), notificationInfo.image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // nextInt(100) + 1000 gives a request code from 1000 to 1099 for the content intent that
        // opens the main activity.
        int requestCode = new Random().nextInt(100) + 1000;

        Intent notIntent = new Intent(context, MainFragmentHolderActivity.class);

        return new NotificationCompat.Builder(context, NotificationChannelInfo.MAIN.id)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(token)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(PendingIntent.getBroadcast(context, NOTIFICATION_ID, new Intent(ACTION_CLOSE_NOTIFICATION), 0)))
                .setColor(context.getResources().getColor(R.color.color_primary))
                .setSmallIcon(R.drawable.about_ic_app_icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, notIntent, 0))
                .setContentTitle(notificationInfo.title)
                .setContentText(notificationInfo.artist)
                .setLargeIcon(image)
                .addAction(previousAction)
                .addAction(playPauseAction)
                .addAction(nextAction)
                .build();
    }

    /**
     * Focus reactions for regular playback, called by AudioFocusChangeListener. On regain the
     * player restarts silent and then ramps its volume up in steps.
     */
    private final AudioManager.OnAudioFocusChangeListener mAfChangeListener = new AudioFocusChangeListener(new AudioFocusChangeListener.AudioFocusReaction() {

        @Override
        public void play() {
            // The regain resumes what focus took away; later pauses are the user's again.
            mPausedByAudioFocusChange = false;
            PlaybackService.this.play();
            // Mute first, then start the ramp; the handler posts both to the main thread in this
            // order, so the ramp begins from the 0.1 base that the mute sets.
            mHandler.sendEmptyMessage(ServiceHandler.MESSAGE_VOLUME_FADEIN_NOW);
            mHandler.sendEmptyMessage(ServiceHandler.MESSAGE_VOLUME_FADEOUT);
        }

        @Override
        public boolean pause() {
            // Records whether playback was running, so a regain resumes only what the loss paused.
            // A pending delayed mPlay is removed so it cannot start playback during the loss. The
            // pause leaves foreground but keeps the notification.
            mPausedByAudioFocusChange = isPlaying();
            if (mPausedByAudioFocusChange) {
                mHandler.removeCallbacks(mPlay);
                pauseStopForeground(false);
            }
            return mPausedByAudioFocusChange;
        }

        @Override
        public void stop() {
            // A permanent loss pauses and removes the notification, and clears the flag so no
            // regain resumes it.
            mPausedByAudioFocusChange = false;
            pauseStopForeground(true);
        }

        @Override
        public void lowerVolume() {
            // Ducking sets the volume to 0.2 at once; raiseVolume then steps it back up by 0.1
            // every 150 ms.
            mHandler.sendEmptyMessage(ServiceHandler.MESSAGE_VOLUME_FADEIN_MIN_NOW);
        }

        @Override
        public void raiseVolume() {
            mHandler.sendEmptyMessage(ServiceHandler.MESSAGE_VOLUME_FADEOUT);
        }
    });

    /**
     * The same reactions for a preview: loss only pauses the preview, regain calls playPreview,
     * and nothing touches the notification or saved state.
     */
    private final AudioManager.OnAudioFocusChangeListener mAfChangeListenerPreview = new AudioFocusChangeListener(new AudioFocusChangeListener.AudioFocusReaction() {

        @Override
        public void play() {
            mPausedByAudioFocusChange = false;
            PlaybackService.this.playPreview();
            mHandler.sendEmptyMessage(ServiceHandler.MESSAGE_VOLUME_FADEIN_NOW);
            mHandler.sendEmptyMessage(ServiceHandler.MESSAGE_VOLUME_FADEOUT);
        }

        @Override
        public boolean pause() {
            mPausedByAudioFocusChange = isPlaying();
            if (mPausedByAudioFocusChange) {
                pausePreview();
            }
            return mPausedByAudioFocusChange;
        }

        @Override
        public void stop() {
            pausePreview();
        }

        @Override
        public void lowerVolume() {
            mHandler.sendEmptyMessage(ServiceHandler.MESSAGE_VOLUME_FADEIN_MIN_NOW);
        }

        @Override
        public void raiseVolume() {
            mHandler.sendEmptyMessage(ServiceHandler.MESSAGE_VOLUME_FADEOUT);
        }
    });

    /**
     * play wrapped as a Runnable so the delayed resumes after a headset plug-in or a preview
     * dismissal can be posted and removed again with removeCallbacks.
     */
    private final Runnable mPlay = PlaybackService.this::play;

    /**
     * Decides what follows the end of a track. LOOP_ONE stops and plays the same track again. At
     * the last track with LOOP_OFF the current track is prepared again without playing and every
     * surface shows the stopped state. At the last track with LOOP_ALL the list moves to its first
     * track and plays it. In all other cases next(true) advances and plays.
     */
    private final MediaPlayer.OnCompletionListener mOnCompletion = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            AbstractPlaybackList playbackList = PlaybackManager.getInstance().getCurrentPlaybackList();
            // loop modes: 0 - off, 1 - all, 2 - one
            if (playbackList.getLoopMode() == AbstractPlaybackList.LOOP_ONE) {
                stop();
                play();
            } else if (playbackList.isLastTrack() && playbackList.getLoopMode() == AbstractPlaybackList.LOOP_OFF) {
                // Passing this listener keeps mOnCompletion attached to the newly prepared track.
                mPreparedTrackInfo = playbackList.preparePlayer(mCustomPlayer, this);
                onTrackChanged();
                sendStateChanged();
                updateWidgets();
                stopForeground(true);
                updateWearableAppState();
            } else if (playbackList.isLastTrack() && playbackList.getLoopMode() == AbstractPlaybackList.LOOP_ALL) {
                playbackList.moveToFirstTrack();
                mPreparedTrackInfo = playbackList.preparePlayer(mCustomPlayer, this);
                onTrackChanged();
                play();
                updateWearableAppMetadata();
            } else {
                next(true);
            }
        }
    };

    /**
     * Toggle used by the notification button and the watch: pausing keeps the notification, now
     * with the play icon. An idle player is first prepared from saved state and then played.
     */
    public void playPauseLeaveForeground() {
        if (!mCustomPlayer.isPrepared()) {
            init();
            play();
        } else if (isPlaying()) {
            pauseStopForeground(false);
        } else {
            play();
        }
    }

    /**
     * Same toggle, but pausing removes the notification.
     */
    public void playPauseStopForeground() {
        if (!mCustomPlayer.isPrepared()) {
            init();
            play();
        } else if (isPlaying()) {
            pauseStopForeground(true);
        } else {
            play();
        }
    }

    private void stop() {
        mCustomPlayer.stop();
    }

    /**
     * Pauses if anything is loaded, then leaves foreground, removing the notification when
     * stopForeground is true. State is saved after the pause, so the saved position is where
     * playback stopped. When the notification is kept, only a cached copy is redrawn with the play
     * icon.
     */
    public void pauseStopForeground(boolean stopForeground) {
        if (isPrepared()) {
            mCustomPlayer.pause();
            updateRemoteControl();
        }
        stopForeground(stopForeground);
        savePlaybackState();
        sendStateChanged();
        updateWidgets();
        updateWearableAppState();
        if (!stopForeground) {
            getCachedNotificationInfo().ifPresent(notificationInfo -> {
                NotificationInfo newNotificationInfo = notificationInfo.setPlaying(false);
                setCachedNotificationInfo(newNotificationInfo);
                updateNotification(newNotificationInfo);
            });
        }
    }

    /**
     * Posts under the same id, replacing the shown notification without entering or leaving
     * foreground.
     */
    private void updateNotification(NotificationInfo notificationInfo){
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification(this, getMediaSession().getSessionToken(), notificationInfo));
    }

    /**
     * Returns 0 for an unprepared player instead of querying it, and logs an error.
     */
    public int getDuration() {
        if (mCustomPlayer.isPrepared()) {
            return mCustomPlayer.getDuration();
        } else {
            Logger.e(TAG, "getDuration() failed, media player is not prepared!");
            return 0;
        }
    }

    public int getCurrentPosition() {
        return mCustomPlayer.getCurrentPosition();
    }

    public void seekTo(int position) {
        mCustomPlayer.seekTo(position);
    }

    /**
     * Seeks by the multiplier's current value, then asks the handler to raise it and restart the
     * 500 ms reset timer; the increment lands later, through a main-thread post.
     */
    public void fastForward() {
        seekTo(getCurrentPosition() + FAST_SEEK_LENGTH * mFastSeekMultiplicator);
        mHandler.sendEmptyMessage(ServiceHandler.MESSAGE_SEEK_MULTIPLY);
    }

    public void rewind() {
        seekTo(getCurrentPosition() - FAST_SEEK_LENGTH * mFastSeekMultiplicator);
        mHandler.sendEmptyMessage(ServiceHandler.MESSAGE_SEEK_MULTIPLY);
    }

    /**
     * Moves the list forward, then plays the new track or only prepares it. It plays when the
     * player was playing or the caller asked for playback. When the prepare fails while playing,
     * ACTION_NEXT is sent again with playback on, so each unreadable track costs one broadcast
     * until one prepares or the last track is reached, where playback stops and foreground ends.
     * Example: from track 2, with 3 and 4 unreadable and 5 readable, two extra broadcasts follow
     * and track 5 plays.
     */
    private void next(boolean playing) {
        next(playing, true);
    }

    public void next(boolean playback, boolean showToast) {
        AbstractPlaybackList playbackList = PlaybackManager.getInstance().getCurrentPlaybackList();
        if (playbackList == null) return;

        playbackList.moveToNextTrack();
        if (isPlaying() || playback) {
            TrackInfo newTrackInfo = playbackList.preparePlayer(mCustomPlayer, mOnCompletion);
            if (mCustomPlayer.isPrepared() && newTrackInfo != null) {
                mPreparedTrackInfo = newTrackInfo;
                onTrackChanged();
                play(showToast);
                updateWearableAppMetadata();
            } else if (!playbackList.isLastTrack()) {
                // recursive call
                sendBroadcast(new Intent(ACTION_NEXT)
                        .putExtra(EXTRA_START_PLAYBACK, true)
                        .putExtra(EXTRA_SHOW_TOASTS, showToast));
                if (showToast) {
                    ToastUtils.makeToast(getString(R.string.unable_to_open_next));
                }
            } else {
                if (showToast) {
                    ToastUtils.makeToast(getString(R.string.unable_to_open_next));
                }
                stopForeground(true);
                sendStateChanged();
                updateWidgets();
                updateWearableAppState();
            }
        } else {
            // Paused path: the new track is only prepared, the notification is removed and every
            // surface shows the new paused track.
            TrackInfo newTrackInfo = playbackList.preparePlayer(mCustomPlayer, mOnCompletion);
            if (newTrackInfo != null) {
                mPreparedTrackInfo = newTrackInfo;
                onTrackChanged();
            } else {
                if (showToast) {
                    ToastUtils.makeToast(getString(R.string.unable_to_open_next));
                }
                stopForeground(true);
            }
            sendStateChanged();
            stopForeground(true);
            updateWidgets();
            updateRemoteControl();
            updateWearableAppMetadata();
        }
    }

    private void previous(boolean playing) {
        previous(playing, true);
    }

    /**
     * Mirror of next moving backwards; the repeated broadcasts stop at the first track instead of
     * the last.
     */
    public void previous(boolean playback, boolean showToast) {
        AbstractPlaybackList playbackList = PlaybackManager.getInstance().getCurrentPlaybackList();
        playbackList.moveToPreviousTrack();
        if (isPlaying() || playback) {
            TrackInfo newTrackInfo = playbackList.preparePlayer(mCustomPlayer, mOnCompletion);
            if (mCustomPlayer.isPrepared() && newTrackInfo != null) {
                mPreparedTrackInfo = newTrackInfo;
                onTrackChanged();
                play(showToast);
                updateWearableAppMetadata();
            } else if (!playbackList.isFirstTrack()) {
                // recursive call
                sendBroadcast(new Intent(ACTION_PREVIOUS)
                        .putExtra(EXTRA_START_PLAYBACK, true)
                        .putExtra(EXTRA_SHOW_TOASTS, showToast));
                if (showToast) {
                    ToastUtils.makeToast(getString(R.string.unable_to_open_previous));
                }
            } else {
                if (showToast) {
                    ToastUtils.makeToast(getString(R.string.unable_to_open_previous));
                }
                stopForeground(true);
                sendStateChanged();
                updateWearableAppState();
            }
        } else {
            TrackInfo newTrackInfo = playbackList.preparePlayer(mCustomPlayer, mOnCompletion);
            if (newTrackInfo != null) {
                mPreparedTrackInfo = newTrackInfo;
                onTrackChanged();
            } else {
                if (showToast) {
                    ToastUtils.makeToast(getString(R.string.unable_to_open_previous));
                }
                stopForeground(true);
            }
            sendStateChanged();
            stopForeground(true);
            updateWidgets();
            updateRemoteControl();
            updateWearableAppMetadata();
        }
    }

    /**
     * True when the current track's file path exists on disk; a null anywhere along the chain
     * returns false.
     */
    private boolean isCurrentFileAvaliable() {
        try {
            String path = PlaybackManager.getInstance().getCurrentPlaybackList().getCurrentTrack().getFilePath();
            File file = new File(path);
            file.exists();
            return file.exists();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * The headset plug broadcast carries state 1 for plugged in and 0 for unplugged; a missing
     * extra counts as unplugged.
     */
    private boolean isHeadsetPlugInAction(String action, Intent intent) {
        return action.equals(Intent.ACTION_HEADSET_PLUG) && intent.getIntExtra("state", 0) == 1;
    }

    private boolean isHeadsetPlugOutAction(String action, Intent intent) {
        return action.equals(Intent.ACTION_HEADSET_PLUG) && intent.getIntExtra("state", 0) == 0;
    }

    /**
     * With RESUME, plugging in restarts playback 2 s later, preparing the saved track first if
     * needed, unless focus loss paused it or the list is empty. With NONE, plugging in pauses and
     * keeps the notification. Other options do nothing.
     */
    private void doOnHeadsetPlugIn(MDPlayerPreferences.HeadphonesPlugInAction action) {
        AnalyticsEventHelper.sendCustomEvent(R.string.ga_whyred_headset_plug_in, null);

        switch (action) {
            case RESUME:
                if (!mPausedByAudioFocusChange && !PlaybackManager.getInstance().isCurrentPlaybackListEmpty()) {
                    if (!mCustomPlayer.isPrepared()) {
                        init();
                    }
                    mHandler.postDelayed(mPlay, DELAY_BEFORE_RESUME);
                }
                break;
            case NONE:
                pauseStopForeground(false);
                break;
            default:
                break;
        }
    }

    /**
     * Unplugging pauses with the notification kept only when the preference is RESUME; any other
     * option leaves playback running.
     */
    private void doOnHeadsetPlugOut(MDPlayerPreferences.HeadphonesPlugInAction action) {
        switch (action) {
            case RESUME:
                pauseStopForeground(false);
                break;
            default:
                break;
        }
    }

    /**
     * Tests prepared first, so an idle player is not asked whether it plays.
     */
    public boolean isPlaying() {
        return mCustomPlayer.isPrepared() && mCustomPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return mCustomPlayer.isPrepared();
    }

    public void toggleFavorite() {
        toggleFavorite(true);
    }

    /**
     * Acts only when the loaded track is the list's current track, so a mismatched prepare is
     * never marked. The toast and the in-memory flag change only when setCurrentTrackFavorite
     * returns more than 0; state is broadcast and sent to the watch either way.
     */
    public void toggleFavorite(boolean showToast) {
        AbstractPlaybackList playbackList = PlaybackManager.getInstance().getCurrentPlaybackList();
        if (playbackList == null || playbackList.isEmpty()) return;

        TrackInfo currentTraskInfo = playbackList.getCurrentTrackInfo();
        if (currentTraskInfo == null || mPreparedTrackInfo == null) return;
        if (currentTraskInfo.getId() != mPreparedTrackInfo.getId()) return;

        boolean makeFavorite = !currentTraskInfo.isFavorite();
        if (playbackList.setCurrentTrackFavorite(makeFavorite) > 0) {
            if (showToast) {
                ToastUtils.makeToast(makeFavorite ? R.string.added_to_favorites : R.string.removed_from_favorites);
            }
            mPreparedTrackInfo.setFavorite(makeFavorite);
        }
        sendStateChanged();
        updateWearableAppState();
    }

    public void toggleRepeat() {
        toggleRepeat(true);
    }

    /**
     * Moves the list to its next loop mode, announces the new mode in a toast if asked, and
     * refreshes listeners, the watch and the large widget.
     */
    public void toggleRepeat(boolean showToast) {
        AbstractPlaybackList playbackList = PlaybackManager.getInstance().getCurrentPlaybackList();
        playbackList.nextLoopMode();
        if (showToast) {
            switch (playbackList.getLoopMode()) {
                case AbstractPlaybackList.LOOP_OFF:
                    ToastUtils.makeToast(getString(R.string.repeat_off));
                    break;
                case AbstractPlaybackList.LOOP_ONE:
                    ToastUtils.makeToast(getString(R.string.repeat_one));
                    break;
                case AbstractPlaybackList.LOOP_ALL:
                    ToastUtils.makeToast(getString(R.string.repeat_all));
                    break;
                default:
                    break;
            }
        }
        sendStateChanged();
        updateWearableAppState();
        WidgetManager.partiallyUpdateLargeWidget();
    }

    public void toggleShuffle() {
        toggleShuffle(true);
    }

    /**
     * The preference flips and is saved even when there is no list to apply it to; only a
     * non-empty list is reshuffled, announced and reported as a queue change.
     */
    public void toggleShuffle(boolean showToast) {
        boolean shuffleOn = !MDPlayerPreferences.getShuffleEnabled();
        MDPlayerPreferences.saveShuffleEnabled(shuffleOn);

        AbstractPlaybackList playbackList = PlaybackManager.getInstance().getCurrentPlaybackList();
        if (playbackList == null || playbackList.isEmpty()) return;

        playbackList.setShuffleOn(shuffleOn);
        if (showToast) {
            ToastUtils.makeToast(getString(shuffleOn ? R.string.shuffle_on : R.string.shuffle_off));
        }
        sendBroadcast(new Intent(PLAYBACK_QUEUE_CHANGED));
        updateWearableAppState();
        WidgetManager.partiallyUpdateLargeWidget();
    }

    /**
     * Shuffle is switched on in preferences before the new list is set; mReceiver then prepares
     * and plays it through ACTION_PLAYBACK_LIST_CHANGED.
     */
    public void startShuffled(TrackList trackList, int position) {
        MDPlayerPreferences.saveShuffleEnabled(true);
        PlaybackManager.getInstance().setCurrentPlaybackList(trackList, position);
        sendBroadcast(new Intent(PlaybackService.ACTION_PLAYBACK_LIST_CHANGED));
        updateWearableAppState();
        WidgetManager.partiallyUpdateLargeWidget();
    }

    /**
     * Builds a list from the voice query; a null list changes nothing. The start is silent, with
     * EXTRA_SHOW_TOASTS false.
     */
    public void playFromSearch(VoiceSearchParams searchParams) {
        TrackList searchTrackList = SearchHelper.createSearchTrackList(searchParams);
        Log.d(TAG, "#vsearch# PS.playFromSearch() searchTrackList: " + searchTrackList);
        if (searchTrackList == null) return;
        PlaybackManager.getInstance().setCurrentPlaybackList(searchTrackList);
        sendBroadcast(new Intent(ACTION_PLAYBACK_LIST_CHANGED).putExtra(EXTRA_SHOW_TOASTS, false));
    }

    private void initGoogleApiClientWearable(){
        if (isWearableApiAvailable()){
            mGoogleApiClient = buildGoogleApiClient();
            // connect is asynchronous; the listener is added right away and watch messages reach
            // onMessageReceived once the client is connected.
            mGoogleApiClient.connect();
            Wearable.MessageApi.addListener(mGoogleApiClient, this);
        }
        else
            mGoogleApiClient = null;
    }

    private GoogleApiClient buildGoogleApiClient() {
        return new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .build();
    }

    private boolean isWearableApiAvailable() {
        return isPackageAvailable("com.google.android.wearable.app");
    }

    /**
     * Any failure, typically NameNotFoundException for a missing package, counts as not installed.
     */
    private boolean isPackageAvailable(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (Throwable ignore) {
        }

        return false;
    }

    private void sendStateChanged() {
        sendBroadcast(new Intent(PlaybackService.PLAYBACK_STATE_CHANGED));
    }

    /**
     * Receives timing messages on the service's background looper but runs every effect through
     * mMainThreadHandler, so player volume, currentLevel and mFastSeekMultiplicator are touched on
     * the main thread only. Delayed follow-ups are sent back to this handler, keeping the timers
     * on the background looper. The service is held through a WeakReference.
     */
    private static class ServiceHandler extends Handler {

        private static final int MESSAGE_VOLUME_FADEIN_NOW = 0;
        private static final int MESSAGE_VOLUME_FADEIN_MIN_NOW = 1;
        private static final int MESSAGE_VOLUME_FADEOUT = 2;
        private static final int MESSAGE_SEEK_MULTIPLY = 3;
        private static final int MESSAGE_SEEK_RESET = 4;
        /**
         * Caps the multiplier at 30, so one seek moves at most 30 × 2000 = 60,000 ms.
         */
        private static final int FAST_SEEK_MAX_RANGE = 30;

        private final WeakReference<PlaybackService> mService;
        private final Handler mMainThreadHandler;

        /**
         * Current ramp level, read and written only inside main-thread posts.
         */
        private float currentLevel;

        public ServiceHandler(Looper looper, PlaybackService service) {
            super(looper);
            currentLevel = 0.0f;
            mService = new WeakReference<>(service);
            mMainThreadHandler = new Handler(mService.get().getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            final PlaybackService service = mService.get();

            final int messageWhat = msg.what;
            switch (messageWhat) {
                // Mutes at once and sets the ramp base to 0.1, so the next ramp step applies 0.2.
                case MESSAGE_VOLUME_FADEIN_NOW:
                    mMainThreadHandler.post(() -> {
                        service.mCustomPlayer.setVolume(0, 0);
                        currentLevel = FADEOUT_MIN * 0.5f;
                    });
                    break;
                // Ducks to 0.2 at once; the base is also set to 0.1, so a following ramp starts by
                // applying 0.2 again.
                case MESSAGE_VOLUME_FADEIN_MIN_NOW:
                    mMainThreadHandler.post(() -> {
                        service.mCustomPlayer.setVolume(FADEOUT_MIN, FADEOUT_MIN);
                        currentLevel = FADEOUT_MIN * 0.5f;
                    });
                    break;
                // One ramp step: raise the level by 0.1, apply it, and unless it now exceeds 1.0
                // schedule the next step in 150 ms. The last value applied is the first one above
                // 1.0, about 1.0000001 with float rounding.
                case MESSAGE_VOLUME_FADEOUT:
                    mMainThreadHandler.post(() -> {
                        currentLevel += FADEOUT_STEP;
                        service.mCustomPlayer.setVolume(currentLevel, currentLevel);
                        if (currentLevel > FADEOUT_MAX) {
                            return;
                        }
                        sendMessageDelayed(obtainMessage(MESSAGE_VOLUME_FADEOUT), FADEOUT_STEP_DURATION);
                    });
                    break;
                // Each fast-seek call adds one up to 30 and restarts the reset timer, so the
                // multiplier returns to 0 only after 500 ms without a call.
                case MESSAGE_SEEK_MULTIPLY:
                    mMainThreadHandler.post(() -> {
                        if (service.mFastSeekMultiplicator < FAST_SEEK_MAX_RANGE) {
                            service.mFastSeekMultiplicator += 1;
                        }
                        removeMessages(MESSAGE_SEEK_RESET);
                        sendMessageDelayed(obtainMessage(MESSAGE_SEEK_RESET), FAST_SEEK_RESET_DELAY);
                    });
                    break;
                case MESSAGE_SEEK_RESET:
                    mMainThreadHandler.post(() -> service.mFastSeekMultiplicator = 0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Immutable snapshot of what the notification shows: playing flag, artist, title and artwork
     * URI. The set methods return changed copies, so a copy captured by an artwork callback is not
     * altered by later play or pause updates.
     */
    private static class NotificationInfo {
        final boolean isPlaying;
        final String artist;
        final String title;
        final Uri image;

        NotificationInfo(boolean isPlaying, String artist, String title, Uri image) {
            this.isPlaying = isPlaying;
            this.artist = artist;
            this.title = title;
            this.image = image;
        }

        NotificationInfo setImage(Uri image) {
            return new NotificationInfo(isPlaying, artist, title, image);
        }

        NotificationInfo setPlaying(boolean isPlaying) {
            return new NotificationInfo(isPlaying, artist, title, image);
        }

    }

    /**
     * Requests the small artwork for the prepared track, or for the cue sheet's track in a cue
     * list, cancelling the previous notification artwork request. With no prepared track nothing
     * is requested and the callback never runs.
     */
    private void loadThumbnail(Action1<Uri> callback) {
        if (mPreparedTrackInfo == null) {
            return;
        }

        if (mLoadNotificationThumbnailTask != null) {
            mLoadNotificationThumbnailTask.cancel(true);
        }

        long trackIdForThumbnail = getTrackIdForThumbnail(PlaybackManager.getInstance(), mPreparedTrackInfo);
        mLoadNotificationThumbnailTask = MDPlayerApplication.getInstance().getThumbnailCacheManager().getSmallArtwork(trackIdForThumbnail, callback::call);
    }

    /**
     * For cue lists the artwork comes from the cue sheet's own track id instead of the prepared
     * track's id.
     */
    private long getTrackIdForThumbnail(PlaybackManager playbackManager, TrackInfo trackInfo) {
        return (playbackManager.getCurrentTrackList().getType() == TrackList.Type.CUE) ? playbackManager.getCurrentCueSheet().getTrackId() : trackInfo.getId();
    }

    /**
     * The filename option shows the file name without extension and no artist; any other option
     * shows title and artist. Both start as not playing, without an image.
     */
    private static NotificationInfo composeNotificationInfo(TrackInfo trackInfo, MDPlayerPreferences.TrackDisplayOption trackDisplayOption) {
        if (trackDisplayOption == MDPlayerPreferences.TrackDisplayOption.filename) {
            return new NotificationInfo(false, null, trackInfo.getFileNameNoExtension(), null);
        } else {
            return new NotificationInfo(false, trackInfo.getArtist(), trackInfo.getTitle(), null);
        }
    }

    private Optional<NotificationInfo> getCachedNotificationInfo() {
        return notificationInfo;
    }

    private void setCachedNotificationInfo(NotificationInfo notificationInfo) {
        this.notificationInfo = Optional.of(notificationInfo);
    }

    private void onTrackChanged() {
        // Runs after every new prepare: the cached notification no longer matches the track and is
        // dropped; the track location also goes to analytics.
        notificationInfo = Optional.empty();

        // As in savePlaybackState, the default list is saved only once the user has chosen it.
        if (PlaybackManager.getInstance().wasPlaylistSelectedByUser()) {
            PlaybackManager.getInstance().saveStateToSharedPrefs();
        }

        AnalyticsMisc.sendTrackLocation(mPreparedTrackInfo);
    }

    /**
     * Only the title option shows the bare title; every other option, filename included, shows
     * "artist - title", for example "A - B". Small and medium widgets update from the small
     * artwork, the large widget from the large artwork, each load cancelling its predecessor. With
     * no prepared track all widgets are cleared through mHandler.
     */
    private void updateWidgets() {
        if (mPreparedTrackInfo != null) {
            // The playing state and title are captured now, so the widgets show the state at
            // request time even when the artwork arrives later.
            boolean playing = isPlaying();
            final String title = MDPlayerPreferences.getTrackDisplayOption() == MDPlayerPreferences.TrackDisplayOption.title ?
                    mPreparedTrackInfo.getTitle() :
                    String.format("%s - %s",
                            mPreparedTrackInfo.getArtist(),
                            mPreparedTrackInfo.getTitle());
            long artworkId = mPreparedTrackInfo.getId();

            if (mLoadWidgetSmallThumbnailTask != null) {
                mLoadWidgetSmallThumbnailTask.cancel(true);
            }
            ThumbnailCacheManager.OnThumbnailCachedByUri smallThumbnailListener = uri -> mHandler.post(new Runnable() {
                @Override
                public void run() {
                    WidgetManager.updateMediumInstances(playing, title, uri);
                    WidgetManager.updateSmallInstances(playing, title);
                }
            });
            TrackList currentTrackList = PlaybackManager.getInstance().getCurrentTrackList();
            ThumbnailCacheManager cacheManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
            if (currentTrackList != null
                    && currentTrackList.getType() == TrackList.Type.CUE) {
                mLoadWidgetSmallThumbnailTask = cacheManager
                        .getSmallArtwork(PlaybackManager.getInstance().getCurrentCueSheet().getTrackId(),
                                smallThumbnailListener);
            } else {
                mLoadWidgetSmallThumbnailTask = cacheManager.getSmallArtwork(artworkId, smallThumbnailListener);
            }

            if (mLoadWidgetLargeThumbnailTask != null) {
                mLoadWidgetLargeThumbnailTask.cancel(true);
            }
            ThumbnailCacheManager.OnThumbnailCachedByUri largeThumbnailListener = uri -> mHandler.post(new Runnable() {
                @Override
                public void run() {
                    WidgetManager.updateLargeInstances(playing, title, uri);
                }
            });
            if (currentTrackList != null
                    && currentTrackList.getType() == TrackList.Type.CUE) {
                mLoadWidgetLargeThumbnailTask = cacheManager
                        .getLargeArtwork(PlaybackManager.getInstance().getCurrentCueSheet().getTrackId(),
                                largeThumbnailListener);
            } else {
                mLoadWidgetLargeThumbnailTask = cacheManager.getLargeArtwork(artworkId, largeThumbnailListener);
            }
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    WidgetManager.updateSmallInstances(false, null);
                    WidgetManager.updateMediumInstances(false, null, null);
                    WidgetManager.updateLargeInstances(false, null, null);
                }
            });
        }
    }

    /**
     * Does nothing until a bind created the session and a track is loaded. Publishes playing or
     * paused with an unknown position, then sets title, artist, album, duration and cover once the
     * large artwork arrives, on mHandler's thread; without usable artwork the no-cover drawable is
     * decoded instead.
     */
    private void updateRemoteControl() {
        if (mMediaSession != null && mPreparedTrackInfo != null) {
            if (isPlaying()) {
                mStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
                getMediaSession().setPlaybackState(mStateBuilder.build());
            } else {
                mStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
                getMediaSession().setPlaybackState(mStateBuilder.build());
            }

            final String title;
            final String artist;
            if (MDPlayerPreferences.getTrackDisplayOption() == MDPlayerPreferences.TrackDisplayOption.filename) {
                title = mPreparedTrackInfo.getFileNameNoExtension();
                artist = null;
            } else {
                title = mPreparedTrackInfo.getTitle();
                artist = mPreparedTrackInfo.getVaOnUnknownArtist();
            }
            long artworkId = mPreparedTrackInfo.getId();
            long duration = mPreparedTrackInfo.getDuration();
            String album = mPreparedTrackInfo.getAlbum();

            if (mLoadRemoteControlThumbnailTask != null) {
                mLoadRemoteControlThumbnailTask.cancel(true);
            }
            ThumbnailCacheManager.OnThumbnailCachedInMemory listener = (thumbnail, id, cached) -> mHandler.post(() -> {
                MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, artist)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

                Bitmap image;
                if (thumbnail != null && !thumbnail.isRecycled()) {
                    // An RGB_565 copy goes to the session, so it does not hold the cache's own
                    // bitmap, which may be recycled later.
                    image = thumbnail.copy(Bitmap.Config.RGB_565, false);
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inInputShareable = true;
                    options.inPurgeable = true;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    image = BitmapFactory.decodeResource(getResources(), R.drawable.muslib_ic_nocover_big_drawable, options);
                }

                metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, image);
                getMediaSession().setMetadata(metadata.build());
            });
            TrackList currentTrackList = PlaybackManager.getInstance().getCurrentTrackList();
            ThumbnailCacheManager cacheManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
            if (currentTrackList != null
                    && currentTrackList.getType() == TrackList.Type.CUE) {
                mLoadRemoteControlThumbnailTask = cacheManager
                        .getLargeArtwork(PlaybackManager.getInstance().getCurrentCueSheet().getTrackId(), listener);
            } else {
                mLoadRemoteControlThumbnailTask = cacheManager.getLargeArtwork(artworkId, listener);
            }
        }
    }

    /**
     * Reports the connected network type to analytics; a type other than WIFI or MOBILE sends the
     * event without a value. A screen-off while the player plays sends its own event.
     */
    private BroadcastReceiver analyticsEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    Bundle data = new Bundle();
                    switch (ni.getTypeName()) {
                        case NETWORK_TYPE_WIFI:
                            data.putString("value", "WIFI");
                            break;
                        case NETWORK_TYPE_MOBILE:
                            data.putString("value", "MOBILE");
                            break;
                        default:
                            break;
                    }
                    AnalyticsEventHelper.sendCustomEvent(R.string.ga_used_network, data);
                }
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF) && mCustomPlayer.isPlaying()) {
                AnalyticsEventHelper.sendCustomEvent(R.string.ga_screen_off, null);
            }
        }
    };

    /**
     * Main command dispatcher, run on the main thread. Branches that load a new list or position
     * prepare the player, run onTrackChanged, then play or publish a stopped state.
     * REQUEST_PLAYBACK_STATE and DATABASE_TRACKS_DELETED only republish state and widgets; every
     * other action goes through the inner chain.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;

            String action = intent.getAction();
            AbstractPlaybackList playbackList = PlaybackManager.getInstance().getCurrentPlaybackList();
            // Sent after PlaybackManager got a new list: its current track is prepared and played.
            // If the prepare fails, the toast tells an empty list from an unplayable track. The
            // queue-changed broadcast goes out in both cases.
            if (action.equals(ACTION_PLAYBACK_LIST_CHANGED)) {
                boolean showToasts = intent.getBooleanExtra(EXTRA_SHOW_TOASTS, true);
                mPreparedTrackInfo = playbackList.preparePlayer(mCustomPlayer, mOnCompletion);
                PlaybackService.this.onTrackChanged();
                if (mPreparedTrackInfo != null) {
                    PlaybackService.this.play(showToasts);
                    updateWearableAppMetadata();
                    savePlaybackState();
                } else {
                    if (showToasts) {
                        boolean isPlaylistEmpty = PlaybackManager.getInstance().getCurrentPlaybackList().isEmpty();
                        ToastUtils.makeToast(getString(isPlaylistEmpty ? R.string.playlist_empty : R.string.unable_to_play));
                    }
                    updateWearableAppState();
                    stopForeground(true);
                }
                sendBroadcast(new Intent(PlaybackService.PLAYBACK_QUEUE_CHANGED));
            } else if (action.equals(ACTION_CLOSE_NOTIFICATION)) {
                if (!mBoundToPlaybackActivity) {
                    savePlaybackState();
                    stopForeground(true);
                    reset();
                    sendStateChanged();
                    updateWidgets();
                } else {
                    pauseStopForeground(true);
                }
            } else if (action.equals(ACTION_PLAY_PAUSE_LEAVE_FOREGROUND)) {
                playPauseLeaveForeground();
            } else if (action.equals(ACTION_PLAY_PAUSE_STOP_FOREGROUND)) {
                playPauseStopForeground();
            } else if (action.equals(ACTION_STOP)) {
                pauseStopForeground(true);
                seekTo(0);
            } else if (action.equals(ACTION_PLAY)) {
                if (!mCustomPlayer.isPrepared()) {
                    init();
                }
                play();
            } else if (action.equals(ACTION_NEXT)) {
                boolean playback = intent.getBooleanExtra(EXTRA_START_PLAYBACK, false);
                boolean showToasts = intent.getBooleanExtra(EXTRA_SHOW_TOASTS, true);
                next(playback, showToasts);
            }  else if (action.equals(ACTION_PREVIOUS)) {
                boolean playback = intent.getBooleanExtra(EXTRA_START_PLAYBACK, false);
                boolean showToasts = intent.getBooleanExtra(EXTRA_SHOW_TOASTS, true);
                previous(playback, showToasts);
            } else if (action.equals(ACTION_TO_PLAY_POS)) {
                boolean showToasts = intent.getBooleanExtra(EXTRA_SHOW_TOASTS, true);
                boolean isPlaying = isPlaying();
                AbstractPlaybackList currentPlaybackList = PlaybackManager.getInstance().getCurrentPlaybackList();
                currentPlaybackList.moveToPos(intent.getIntExtra(EXTRA_POS, 0));
                mPreparedTrackInfo = currentPlaybackList.preparePlayer(mCustomPlayer, mOnCompletion);
                PlaybackService.this.onTrackChanged();
                if (isPlaying || intent.getBooleanExtra(EXTRA_START_PLAYBACK, false)) {
                    PlaybackService.this.play(showToasts);
                } else {
                    stopForeground(true);
                    sendStateChanged();
                    updateWidgets();
                    updateRemoteControl();
                }
                updateWearableAppMetadata();
            } else if (!action.equals(REQUEST_PLAYBACK_STATE) && !action.equals(DATABASE_TRACKS_DELETED)) {
                // isInitialStickyBroadcast filters out the stored headset state delivered right
                // after registration, so only real plug events act.
                if (isHeadsetPlugInAction(action, intent) && !isInitialStickyBroadcast()) {
                    doOnHeadsetPlugIn(MDPlayerPreferences.getHeadphonesPlugInAction());
                } else if (isHeadsetPlugOutAction(action, intent) && !isInitialStickyBroadcast()) {
                    doOnHeadsetPlugOut(MDPlayerPreferences.getHeadphonesPlugInAction());
                } else if (action.equals(ACTION_PLAY_PAUSE_PREVIEW)) {
                    if (isPlaying()) {
                        pausePreview();
                    } else {
                        playPreview();
                    }
                } else if (action.equals(ACTION_REQUEST_STATE)) {
                    updateWearableAppState();
                } else if (action.equals(ACTION_REQUEST_METADATA)) {
                    updateWearableAppMetadata();
                } else if (action.equals(ACTION_REQUEST_QUEUE)) {
                    updateWearableAppQueue();
                } else if (action.equals(ACTION_TOGGLE_CURRENT_FAVORITE)) {
                    toggleFavorite();
                } else if (action.equals(ACTION_TOGGLE_REPEAT)) {
                    toggleRepeat();
                } else if (action.equals(ACTION_TOGGLE_SHUFFLE)) {
                    toggleShuffle();
                } else if (action.equals(ACTION_REQUEST_TRACK_THUMBNAIL)) {
                    int trackThumbnailPosition = intent.getIntExtra(EXTRA_THUMBNAIL_POS, -1);
                    updateWearableAppTrackThumbnail(trackThumbnailPosition);
                } else if (action.equals(ACTION_REQUEST_PLAYLISTS)) {
                    updateWearableAppPlaylists();
                } else if (action.equals(ACTION_REQUEST_PLAYLIST_THUMBNAIL)) {
                    int playlistThumbnailPosition = intent.getIntExtra(EXTRA_THUMBNAIL_POS, -1);
                    updateWearableAppPlaylistsThumbnail(playlistThumbnailPosition);
                } else if (action.equals(ACTION_START_PLAYLIST)) {
                    int playlistPosition = intent.getIntExtra(EXTRA_POS, -1);
                    synchronized (mWearTrackLists) {
                    try {
                        WearTrackListInfo playlistInfo = mWearTrackLists.get(playlistPosition);
                        TrackList trackList;
                        if (playlistPosition == 0) {
                            trackList = TrackListsManager.getAllMusicTrackList();
                        } else {
                            trackList = TrackListsManager.getTrackListFromTable(playlistInfo.getId());
                        }
                        if (trackList != null) {
                            PlaybackManager.getInstance().setCurrentPlaybackList(trackList);
                            sendBroadcast(new Intent(ACTION_PLAYBACK_LIST_CHANGED));
                        } else {
                            sendMessageToWearableApp(WEARABLE_PATH_ERROR_PLAYLIST_START, null);
                        }
                        mWearTrackLists.clear();
                    } catch (Exception e) {
                    }
                    }
                } else if (action.equals(ACTION_START_FAVORITES_PLAYLIST)) {
                    PlaybackManager.getInstance().setCurrentPlaybackList(TrackListsManager.getFavoritesTrackList());
                    sendBroadcast(new Intent(ACTION_PLAYBACK_LIST_CHANGED));
                } else if (action.equals(ACTION_START_MOST_LISTENING_PLAYLIST)) {
                    PlaybackManager.getInstance().setCurrentPlaybackList(TrackListsManager.getMostListeningTrackList());
                    sendBroadcast(new Intent(ACTION_PLAYBACK_LIST_CHANGED));
                } else if (action.equals(ACTION_REQUEST_SEARCH)) {
                    String query = intent.getStringExtra(EXTRA_QUERY);
                    updateWearableAppSearch(query);
                } else if (action.equals(ACTION_START_SINGLE_TRACK_PLAYLIST)) {
                    int trackPosition = intent.getIntExtra(EXTRA_POS, -1);
                    synchronized (mWearQueue) {
                    try {
                        WearTrackInfo trackInfo = mWearQueue.get(trackPosition);
                        PlaybackManager.getInstance().setCurrentPlaybackList(TrackListsManager.getTrackListSingleTrack(trackInfo.getId()));
                        sendBroadcast(new Intent(ACTION_PLAYBACK_LIST_CHANGED));
                        mWearQueue.clear();
                    } catch (Exception e) {
                    }
                    }
                }
            } else {
                sendStateChanged();
                updateWidgets();
            }
        }
    };

    /**
     * Volume paths adjust the music stream directly and show the system volume UI; every other
     * known path becomes a broadcast handled by mReceiver, and unknown paths are ignored. Paths
     * with a numeric suffix are parsed with Integer.parseInt, which throws NumberFormatException
     * on a non-numeric suffix.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        Log.d(TAG, "#cmnd# PlaybackService.onMessageReceived() path: " + path);
        if (path.equals("/volume_up")) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI);
        } else if (path.equals("/volume_down")) {
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI);
        } else if (path.equals("/prev")) {
            sendBroadcast(new Intent(ACTION_PREVIOUS));
        } else if (path.equals("/next")) {
            sendBroadcast(new Intent(ACTION_NEXT));
        } else if (path.equals("/play_pause")) {
            sendBroadcast(new Intent(ACTION_PLAY_PAUSE_LEAVE_FOREGROUND));
        } else if (path.equals("/request_state")) {
            sendBroadcast(new Intent(ACTION_REQUEST_STATE));
        } else if (path.equals("/request_metadata")) {
            sendBroadcast(new Intent(ACTION_REQUEST_METADATA));
        } else if (path.equals("/toggle_favorite")) {
            sendBroadcast(new Intent(ACTION_TOGGLE_CURRENT_FAVORITE));
        } else if (path.equals("/toggle_repeat")) {
            sendBroadcast(new Intent(ACTION_TOGGLE_REPEAT));
        } else if (path.equals("/toggle_shuffle")) {
            sendBroadcast(new Intent(ACTION_TOGGLE_SHUFFLE));
        } else if (path.equals("/request_queue")) {
            sendBroadcast(new Intent(ACTION_REQUEST_QUEUE));
        } else if (path.startsWith("/to_play_pos/")) {
            // Example: /to_play_pos/7 gives index 7, sent with playback on. The cached queue is
            // cleared because its index has been used.
            int playPos = Integer.parseInt(path.replace("/to_play_pos/", ""));
            sendBroadcast(new Intent(ACTION_TO_PLAY_POS).putExtra(EXTRA_POS, playPos).putExtra(EXTRA_START_PLAYBACK, true));
            synchronized (mWearQueue) {
                mWearQueue.clear();
            }
        } else if (path.startsWith("/request_track_thumbnail/")) {
            int thumbnailPosition = Integer.parseInt(path.replace("/request_track_thumbnail/", ""));
            sendBroadcast(new Intent(ACTION_REQUEST_TRACK_THUMBNAIL).putExtra(EXTRA_THUMBNAIL_POS, thumbnailPosition));
        } else if (path.equals("/request_playlists")) {
            sendBroadcast(new Intent(ACTION_REQUEST_PLAYLISTS));
        } else if (path.startsWith("/request_playlist_thumbnail/")) {
            int thumbnailPosition = Integer.parseInt(path.replace("/request_playlist_thumbnail/", ""));
            sendBroadcast(new Intent(ACTION_REQUEST_PLAYLIST_THUMBNAIL).putExtra(EXTRA_THUMBNAIL_POS, thumbnailPosition));
        } else if (path.startsWith("/start_playlist/")) {
            int playlistPosition = Integer.parseInt(path.replace("/start_playlist/", ""));
            sendBroadcast(new Intent(ACTION_START_PLAYLIST).putExtra(EXTRA_POS, playlistPosition));
        } else if (path.equals("/start_favorites_playlist")) {
            sendBroadcast(new Intent(ACTION_START_FAVORITES_PLAYLIST));
        } else if (path.equals("/start_most_listening_playlist")) {
            sendBroadcast(new Intent(ACTION_START_MOST_LISTENING_PLAYLIST));
        } else if (path.startsWith("/voice_search/")) {
            // Everything after the prefix is the query; updateWearableAppSearch later splits it on
            // spaces.
            String query = path.replace("/voice_search/", "");
            sendBroadcast(new Intent(ACTION_REQUEST_SEARCH).putExtra(EXTRA_QUERY, query));
            AnalyticsEventHelper.sendButtonClickEvent(R.string.ga_wear_app_voice_search);
        } else if (path.startsWith("/play_from_search/")) {
            int playFromSearchPosition = Integer.parseInt(path.replace("/play_from_search/", ""));
            sendBroadcast(new Intent(ACTION_START_SINGLE_TRACK_PLAYLIST).putExtra(EXTRA_POS, playFromSearchPosition));
        }
    }

    /**
     * Publishes the loaded track's title, artist, favorite flag and small artwork under /metadata.
     * The put happens inside the artwork callback on Rx schedulers, so it waits for the thumbnail;
     * a missing or recycled thumbnail sends a null asset. The uptime entry changes on every put,
     * so each item differs from the previous one, since the data layer reports only changed items.
     */
    private void updateWearableAppMetadata(){
        if (mGoogleApiClient == null)
            return;

        if (mPreparedTrackInfo == null)
            return;

        final String title;
        final String artist;
        if (MDPlayerPreferences.getTrackDisplayOption() == MDPlayerPreferences.TrackDisplayOption.filename) {
            title = mPreparedTrackInfo.getFileNameNoExtension();
            artist = null;
        } else {
            title = mPreparedTrackInfo.getTitle();
            artist = mPreparedTrackInfo.getVaOnUnknownArtist();
        }
        long artworkId = mPreparedTrackInfo.getId();
        boolean favorite = mPreparedTrackInfo.isFavorite();

        if (mLoadWearableAppThumbnailTask != null) {
            mLoadWearableAppThumbnailTask.cancel(true);
        }
        ThumbnailCacheManager.OnThumbnailCachedInMemory listener = (thumbnail, id, cached) -> {
            Disposable subscription = Observable.fromCallable(() -> {
                PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/metadata");
                DataMap dataMap = dataMapRequest.getDataMap();
                dataMap.putLong("uptime", SystemClock.uptimeMillis());
                dataMap.putString("biz.valnonix.mdplayer.metadata.artwork_id", id);
                dataMap.putString("biz.valnonix.mdplayer.metadata.title", title);
                dataMap.putString("biz.valnonix.mdplayer.metadata.artist", artist);
                dataMap.putBoolean("biz.valnonix.mdplayer.metadata.favorite", favorite);
                if (thumbnail == null || thumbnail.isRecycled()) {
                    dataMap.putAsset("biz.valnonix.mdplayer.metadata.artwork", null);
                } else {
                    dataMap.putAsset("biz.valnonix.mdplayer.metadata.artwork", createAssetFromBitmap(thumbnail));
                }
                PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
                putDataRequest.setUrgent();
                Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
                return Optional.empty();
            }).compose(RxUtils.applyDefaultAsyncSchedulers()).subscribe(
                    data -> {},
                    error -> Logger.e(TAG, error.getMessage(), error)
            );
            mCompositeDisposable.add(subscription);
        };
        TrackList currentTrackList = PlaybackManager.getInstance().getCurrentTrackList();
        ThumbnailCacheManager cacheManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        if (currentTrackList.getType() == TrackList.Type.CUE) {
            mLoadWearableAppThumbnailTask = cacheManager
                    .getSmallArtwork(PlaybackManager.getInstance().getCurrentCueSheet().getTrackId(), listener);
        } else {
            mLoadWearableAppThumbnailTask = cacheManager.getSmallArtwork(artworkId, listener);
        }
    }

    /**
     * Every value is read when the callable runs on the background scheduler, not at call time.
     * The /state item carries prepared, empty, list id (-1 without a list), playing, repeat mode,
     * shuffle, favorite, whether favorites can be toggled (not for cue lists), and whether the
     * favorites and most-played lists have content, which needs database queries.
     */
    private void updateWearableAppState(){
        Disposable subscription = Observable.fromCallable(() -> {
            if (mGoogleApiClient == null) {
                return Optional.empty();
            }
            boolean isPlaying = isPlaying();
            AbstractPlaybackList currentPlaybackList = PlaybackManager.getInstance().getCurrentPlaybackList();
            boolean isPrepared = mPreparedTrackInfo != null;
            boolean isEmpty = PlaybackManager.getInstance().getCurrentPlaybackList().isEmpty();
            TrackList currentTrackList = PlaybackManager.getInstance().getCurrentTrackList();
            long currentTrackListId = currentTrackList == null ? -1 : currentTrackList.getId();
            boolean shuffleOn = MDPlayerPreferences.getShuffleEnabled();
            int repeatMode = currentPlaybackList.getLoopMode();
            boolean favorite = mPreparedTrackInfo != null && mPreparedTrackInfo.isFavorite();
            boolean favoriteEnabled = PlaybackManager.getInstance().getCurrentTrackList() != null && PlaybackManager.getInstance().getCurrentTrackList().getType() != TrackList.Type.CUE;
            boolean hasFavorites = DatabaseUtils.hasFavorites();
            boolean hasMostPlayed = DatabaseUtils.hasMostPlayed();

            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/state");
            DataMap dataMap = dataMapRequest.getDataMap();
            dataMap.putLong("uptime", SystemClock.uptimeMillis());
            dataMap.putBoolean("biz.valnonix.mdplayer.state.is_prepared", isPrepared);
            dataMap.putBoolean("biz.valnonix.mdplayer.state.is_playlist_empty", isEmpty);
            dataMap.putLong("biz.valnonix.mdplayer.state.current_track_list_id", currentTrackListId);
            dataMap.putBoolean("biz.valnonix.mdplayer.state.is_playing", isPlaying);
            dataMap.putInt("biz.valnonix.mdplayer.state.repeat_mode", repeatMode);
            dataMap.putBoolean("biz.valnonix.mdplayer.state.shuffle_on", shuffleOn);
            dataMap.putBoolean("biz.valnonix.mdplayer.state.favorite", favorite);
            dataMap.putBoolean("biz.valnonix.mdplayer.state.favorite_enabled", favoriteEnabled);
            dataMap.putBoolean("biz.valnonix.mdplayer.state.has_favorites", hasFavorites);
            dataMap.putBoolean("biz.valnonix.mdplayer.state.has_most_played", hasMostPlayed);
            PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
            dataMapRequest.setUrgent();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
            return Optional.empty();
        }).compose(RxUtils.applyDefaultAsyncSchedulers()).subscribe(
                data -> {},
                error -> Logger.e(TAG, error.getMessage(), error)
        );
        mCompositeDisposable.add(subscription);
    }

    /**
     * Sends the play queue in play order. A lookup from track id to details is built first, then
     * the playback list's pairs are walked, each pair's second value used as the id; ids without
     * details are skipped. The resulting entries fill mWearQueue and are serialized into one asset
     * under /queue. Nothing is sent without a client, a track list or a non-empty playback list.
     */
    private void updateWearableAppQueue(){
        Disposable subscription = Observable.fromCallable(() -> {
            TrackList currentTrackList = PlaybackManager.getInstance().getCurrentTrackList();
            AbstractPlaybackList currentPlaybackList = PlaybackManager.getInstance().getCurrentPlaybackList();

            if (mGoogleApiClient == null || currentTrackList == null || currentPlaybackList.isEmpty()) {
                return Optional.empty();
            }

            Uri thumbnail;

            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/queue");
            dataMapRequest.setUrgent();
            DataMap dataMap = dataMapRequest.getDataMap();
            dataMap.putLong("uptime", SystemClock.uptimeMillis());
            dataMap.putLong("biz.valnonix.mdplayer.queue.track_list_id", currentTrackList.getId());
            dataMap.putInt("biz.valnonix.mdplayer.queue.play_pos", currentPlaybackList.getPlayPos());

            // track id -> track info for the current playlist
            LongSparseArray<TrackInfo> trackDataForCurrentPlaylist = new LongSparseArray<>();

            // Cue entries are keyed by their track number, and the playback list's ids are matched
            // against those numbers; the first entry wins for a repeated number.
            if (currentTrackList.getType() == TrackList.Type.CUE) {
                CueSheetWrapper cueSheet = PlaybackManager.getInstance().getCurrentCueSheet();
                if (cueSheet != null) {
                    List<TrackData> trackData = new ArrayList<>();
                    FileData cueSheetFileData = cueSheet.getFileData();
                    if (cueSheetFileData != null && cueSheetFileData.getTrackData() != null) {
                        trackData.addAll(cueSheetFileData.getTrackData());
                    }

                    for (TrackData cueTrackData : trackData) {
                        long trackId = cueTrackData.getNumber();
                        if (trackDataForCurrentPlaylist.get(trackId) == null) {
                            TrackInfo cueTrackInfo = new TrackInfo();
                            cueTrackInfo.setTitle(cueTrackData.getTitle());
                            cueTrackInfo.setArtist(cueTrackData.getPerformer());
                            trackDataForCurrentPlaylist.put(trackId, cueTrackInfo);
                        }
                    }
                }
            } else {
                // Uses the saved sort orders, so the details query matches the list the player was
                // built from; a repeated id keeps its first row.
                QueryParams queryParams = TrackListsManager.getQueryParamsTracksTable(
                        currentTrackList,
                        PlaybackStateSaver.getPlaybackSortOrderTracks(),
                        PlaybackStateSaver.getPlaybackSortOrderPlayList()
                );
                Cursor cursor = MDPlayerApplication.getInstance().getContentResolver().query(queryParams.getContentUri(), queryParams.getProjection(),
                        queryParams.getSelection(), queryParams.getSelectionArgs(), queryParams.getSortOrder());
                while (cursor.moveToNext()) {
                    long trackId = cursor.getLong(cursor.getColumnIndex("_id"));
                    if (trackDataForCurrentPlaylist.get(trackId) == null) {
                        trackDataForCurrentPlaylist.put(trackId, TrackInfo.buildFromCursor(cursor));
                    }
                }
                cursor.close();
            }

            // mWearQueue is locked before the playback list's own monitor, so the walk does not
            // overlap other code holding that monitor.
            synchronized (mWearQueue) {
                mWearQueue.clear();
                AbstractPlaybackList abstractPlaybackList = PlaybackManager.getInstance().getCurrentPlaybackList();
                synchronized (abstractPlaybackList) {
                    List<Pair<Integer, Long>> trackListIds = abstractPlaybackList.getCurrentPlayList();

                    if (trackListIds != null && trackListIds.size() > 0) {
                        for (Pair<Integer, Long> record : trackListIds) {
                            TrackInfo trackInfo = trackDataForCurrentPlaylist.get(record.second);
                            if (trackInfo == null) {
                                continue;
                            }
                            // Cue tracks share the album thumbnail keyed by the list id; other
                            // tracks use their own track thumbnail.
                            if (currentTrackList.getType() == TrackList.Type.CUE) {
                                thumbnail = Uri.withAppendedPath(
                                        MusicLibraryProvider.Tracks.ThumbnailEntry.CONTENT_URI_THUMBNAIL_ALBUM,
                                        String.valueOf(currentTrackList.getId())
                                );
                            } else {
                                thumbnail = Uri.withAppendedPath(
                                        MusicLibraryProvider.Tracks.ThumbnailEntry.CONTENT_URI_THUMBNAIL_TRACK,
                                        String.valueOf(trackInfo.getId())
                                );
                            }
                            final String title;
                            final String artist;
                            if (MDPlayerPreferences.getTrackDisplayOption() == MDPlayerPreferences.TrackDisplayOption.filename) {
                                title = trackInfo.getFileNameNoExtension();
                                artist = null;
                            } else {
                                title = trackInfo.getTitle();
                                artist = trackInfo.getVaOnUnknownArtist();
                            }
                            WearTrackInfo wearTrackInfo = new WearTrackInfo(
                                    trackInfo.getId(),
                                    title,
                                    artist,
                                    thumbnail
                            );
                            mWearQueue.add(wearTrackInfo);
                        }
                    }
                }
                // Entries are written back to back after one stream header, with no count in the
                // stream.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutput objectOutput = null;
                try {
                    objectOutput = new ObjectOutputStream(byteArrayOutputStream);
                    for (WearTrackInfo withTrackInfo : mWearQueue) {
                        objectOutput.writeObject(withTrackInfo);
                    }
                    final Asset listData = Asset.createFromBytes(byteArrayOutputStream.toByteArray());
                    dataMap.putAsset("biz.valnonix.mdplayer.queue.list_data", listData);
                    PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
                    Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
                } catch (IOException e) {
                    Logger.e(TAG, e);
                } finally {
                    try {
                        if (objectOutput != null)
                            objectOutput.close();
                    } catch (IOException e) {
                    }
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
            return Optional.empty();
        }).compose(RxUtils.applyDefaultAsyncSchedulers()).subscribe(
                data -> {},
                error -> Logger.e(TAG, error.getMessage(), error)
        );
        mCompositeDisposable.add(subscription);
    }

    /**
     * Matches any query word against the title or file-name column, whichever the display option
     * uses, with LIKE clauses joined by OR and sorted by that column. Example: "blue moon" gives
     * "title LIKE ? OR title LIKE ?" with arguments "%blue%" and "%moon%". The results replace
     * mWearQueue, so /play_from_search indices refer to them, and their count is sent beside the
     * serialized list.
     */
    private void updateWearableAppSearch(String query){
        Disposable subscription = Observable.fromCallable(() -> {
            if (mGoogleApiClient == null || query == null) return null;
            String queryParams[] = query.split(" ");
            // A query of only spaces splits into no words and sends nothing.
            if (queryParams.length == 0) return Optional.empty();

            synchronized (mWearQueue) {
                LongSparseArray<TrackInfo> trackDataForCurrentPlaylist = new LongSparseArray<>();
                MDPlayerPreferences.TrackDisplayOption displayOption = MDPlayerPreferences.getTrackDisplayOption();
                final String column = (displayOption == MDPlayerPreferences.TrackDisplayOption.filename) ?
                        "file_name" : "title";
                String selection = column + " LIKE ?";
                String[] selectionArgs = new String[queryParams.length];
                selectionArgs[0] = "%" + queryParams[0] + "%";
                for (int i = 1; i < queryParams.length; i++) {
                    selection += " OR " + column + " LIKE ?";
                    selectionArgs[i] = "%" + queryParams[i] + "%";
                }
                String sortOrder = column + " COLLATE LOCALIZED ASC";

                Uri thumbnail;

                Cursor cursor = getContentResolver().query(MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, null, selection, selectionArgs, sortOrder);

                mWearQueue.clear();
                while (cursor.moveToNext()) {
                    long trackId = cursor.getLong(cursor.getColumnIndex("_id"));
                    TrackInfo trackInfo = TrackInfo.buildFromCursor(cursor);
                    trackDataForCurrentPlaylist.put(trackId, trackInfo);

                    // With the filename option the artist stays null.
                    String title = null;
                    String artist = null;
                    if (displayOption == MDPlayerPreferences.TrackDisplayOption.title){
                        title = trackInfo.getTitle();
                        artist = trackInfo.getVaOnUnknownArtist();
                    } else if (displayOption == MDPlayerPreferences.TrackDisplayOption.filename){
                        title = trackInfo.getFileNameNoExtension();
                    }

                    thumbnail = Uri.withAppendedPath(
                            MusicLibraryProvider.Tracks.ThumbnailEntry.CONTENT_URI_THUMBNAIL_TRACK,
                            String.valueOf(trackInfo.getId())
                    );

                    WearTrackInfo wearTrackInfo = new WearTrackInfo(
                            trackInfo.getId(),
                            title,
                            artist,
                            thumbnail
                    );
                    mWearQueue.add(wearTrackInfo);
                }
                cursor.close();

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutput objectOutput = null;
                try {
                    objectOutput = new ObjectOutputStream(byteArrayOutputStream);
                    for (WearTrackInfo withTrackInfo : mWearQueue) {
                        objectOutput.writeObject(withTrackInfo);
                    }
                    PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/search");
                    DataMap dataMap = dataMapRequest.getDataMap();
                    dataMap.putLong("uptime", SystemClock.uptimeMillis());
                    dataMap.putInt("biz.valnonix.mdplayer.search.track_list_size", mWearQueue.size());
                    final Asset listData = Asset.createFromBytes(byteArrayOutputStream.toByteArray());
                    dataMap.putAsset("biz.valnonix.mdplayer.search.list_data", listData);
                    PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
                    Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
                } catch (IOException e) {
                    Logger.e(TAG, e);
                } finally {
                    try {
                        if (objectOutput != null)
                            objectOutput.close();
                    } catch (IOException e) {
                    }
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
            return Optional.empty();
        }).compose(RxUtils.applyDefaultAsyncSchedulers()).subscribe(
                data -> {},
                error -> Logger.e(TAG, error.getMessage(), error)
        );
        mCompositeDisposable.add(subscription);
    }

    /**
     * Sends the raw thumbnail bytes of one mWearQueue entry, read through the content resolver and
     * tagged with its index. An index out of range, including the -1 default, sends nothing. The
     * entry is copied out under the lock, so the stream read runs without holding it.
     */
    private void updateWearableAppTrackThumbnail(int thumbnailPosition) {
        Disposable subscription = Observable.fromCallable(() -> {
            WearTrackInfo trackInfo;
            synchronized (mWearQueue) {
                if (mGoogleApiClient == null || mWearQueue.isEmpty()
                        || thumbnailPosition < 0 || thumbnailPosition >= mWearQueue.size())
                    return Optional.empty();

                trackInfo = mWearQueue.get(thumbnailPosition);
            }
            if (trackInfo == null || trackInfo.getThumbnailUri() == null) return Optional.empty();

            Uri thumbnailUri = trackInfo.getThumbnailUri();
            InputStream inputStream = null;
            final Asset listData;

            try {
                inputStream = getContentResolver().openInputStream(thumbnailUri);
                byte[] thumbnailBytes = MiscUtils.convertInputStreamToByteArray(inputStream);
                listData = Asset.createFromBytes(thumbnailBytes);
                } catch (IOException e) {
                    Logger.e(TAG, e);
                    return Optional.empty();
                } finally {
                     try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }

            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/track/thumbnail");
            DataMap dataMap = dataMapRequest.getDataMap();
            dataMap.putLong("uptime", SystemClock.uptimeMillis());
            dataMap.putInt("biz.valnonix.mdplayer.track.thumbnail.pos", thumbnailPosition);
            dataMap.putAsset("biz.valnonix.mdplayer.track.thumbnail", listData);
            PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
            putDataRequest.setUrgent();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
            return Optional.empty();
        }).compose(RxUtils.applyDefaultAsyncSchedulers()).subscribe(
                data -> {},
                error -> Logger.e(TAG, error.getMessage(), error)
        );
        mCompositeDisposable.add(subscription);
    }

    /**
     * Rebuilds mWearTrackLists: entry 0 is the All music list with id -1 and no thumbnail,
     * followed by stored lists that are neither cue sheets nor excluded. They are sorted by id for
     * the date order, by name otherwise, ascending or descending per the library sort state. Each
     * playlist's album thumbnail URI is announced as changed before the list is serialized and
     * sent under /playlists.
     */
    private void updateWearableAppPlaylists(){
        Disposable subscription = Observable.fromCallable(() -> {
            synchronized (mWearTrackLists) {
                mWearTrackLists.clear();
                mWearTrackLists.add(new WearTrackListInfo(
                        -1,
                        getString(R.string.all_music_title),
                        TrackList.Type.ALL_MUSIC.ordinal(),
                        null
                ));
                String[] projection = {
                        "_id",
                        "name",
                        "type",
                        "data1"
                };

                SortStateSaver.SortOrderLibrary sortState = SortStateSaver.getSortOrderLibrary();
                String sortField;
                switch (sortState) {
                    case date:
                        sortField = "_id";
                        break;
                    default:
                        sortField = "name";
                        break;
                }
                String sortOrder = sortField + " COLLATE LOCALIZED " + (sortState.descending ? "DESC" : "ASC");
                String[] selectionArgs = {String.valueOf(TrackList.Type.CUE.ordinal())};
                String selection =
                        "type != ?" +
                                " AND track_lists.excluded=0 ";

                Uri thumbnail;

                Cursor cursor = MDPlayerApplication.getInstance().getContentResolver().query(MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI,
                        projection, selection, selectionArgs, sortOrder);
                while (cursor.moveToNext()) {
                    long playlistId = cursor.getInt(cursor.getColumnIndex("_id"));
                    int playlistType = cursor.getInt(cursor.getColumnIndex("type"));
                    String playlistName = cursor.getString(cursor.getColumnIndex("name"));
                    thumbnail = Uri.withAppendedPath(
                            MusicLibraryProvider.Tracks.ThumbnailEntry.CONTENT_URI_THUMBNAIL_ALBUM,
                            String.valueOf(playlistId)
                    );

                    MiscUtils.notifyUriChange(thumbnail);

                    WearTrackListInfo wearTrackListInfo = new WearTrackListInfo(
                            playlistId,
                            playlistName,
                            playlistType,
                            thumbnail
                    );
                    mWearTrackLists.add(wearTrackListInfo);
                }
                cursor.close();

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                ObjectOutput objectOutput = null;
                try {
                    objectOutput = new ObjectOutputStream(byteArrayOutputStream);
                    for (WearTrackListInfo withTrackListInfo : mWearTrackLists) {
                        objectOutput.writeObject(withTrackListInfo);
                    }
                    PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/playlists");
                    DataMap dataMap = dataMapRequest.getDataMap();
                    dataMap.putLong("uptime", SystemClock.uptimeMillis());
                    final Asset listData = Asset.createFromBytes(byteArrayOutputStream.toByteArray());
                    dataMap.putAsset("biz.valnonix.mdplayer.playlist.list_data", listData);
                    PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
                    dataMapRequest.setUrgent();
                    Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
                } catch (IOException e) {
                    Logger.e(TAG, e);
                } finally {
                    try {
                        if (objectOutput != null)
                            objectOutput.close();
                    } catch (IOException e) {
                    }
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException ex) {
                    }
                }
            }
            return Optional.empty();
        }).compose(RxUtils.applyDefaultAsyncSchedulers()).subscribe(
                data -> {},
                error -> Logger.e(TAG, error.getMessage(), error)
        );
        mCompositeDisposable.add(subscription);
    }

    /**
     * Same as the track thumbnail request but over mWearTrackLists. Position 0, All music, has no
     * thumbnail URI and sends nothing.
     */
    private void updateWearableAppPlaylistsThumbnail(int thumbnailPosition) {
        Disposable subscription = Observable.fromCallable(() -> {
            WearTrackListInfo trackListInfo;
            synchronized (mWearTrackLists) {
                if (mGoogleApiClient == null || mWearTrackLists.isEmpty()
                        || thumbnailPosition < 0 || thumbnailPosition >= mWearTrackLists.size())
                    return Optional.empty();

                trackListInfo = mWearTrackLists.get(thumbnailPosition);
            }
            if (trackListInfo == null || trackListInfo.getThumbnailUri() == null) return Optional.empty();

            Uri thumbnailUri = trackListInfo.getThumbnailUri();
            final Asset listData;

            InputStream thumbnailStream = null;
            try {
                thumbnailStream = getContentResolver().openInputStream(thumbnailUri);
                byte[] thumbnailBytes = MiscUtils.convertInputStreamToByteArray(thumbnailStream);
                listData = Asset.createFromBytes(thumbnailBytes);
            } catch (IOException e) {
                return Optional.empty();
            } finally {
                try {
                    if (thumbnailStream != null) {
                        thumbnailStream.close();
                    }
                } catch (IOException e) {
                }
            }

            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/playlist/thumbnail");
            DataMap dataMap = dataMapRequest.getDataMap();
            dataMap.putLong("uptime", SystemClock.uptimeMillis());
            dataMap.putInt("biz.valnonix.mdplayer.playlist.thumbnail.pos", thumbnailPosition);
            dataMap.putAsset("biz.valnonix.mdplayer.playlist.thumbnail", listData);
            PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
            return Optional.empty();
        }).compose(RxUtils.applyDefaultAsyncSchedulers()).subscribe(
                data -> {},
                error -> Logger.e(TAG, error.getMessage(), error)
        );
        mCompositeDisposable.add(subscription);
    }

    /**
     * Looks up the connected nodes asynchronously and sends the message to each; with no connected
     * node nothing is sent.
     */
    private void sendMessageToWearableApp(final String path, final byte[] data) {
        if (mGoogleApiClient == null) {
            return;
        }
        ResultCallback<NodeApi.GetConnectedNodesResult> connectedNodesResultCallback = new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                final List<Node> nodes = getConnectedNodesResult.getNodes();
                for (Node node : nodes) {
                    sendMessageToWearableAppNode(node, path, data);
                }
            }
        };
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(connectedNodesResultCallback);
    }

    private void sendMessageToWearableAppNode(Node node, String path, byte[] data) {
        if (mGoogleApiClient == null) {
            return;
        }
        Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), path, data);
    }

    /**
     * Puts the item at once on the calling thread: onDestroy disposes pending work and disconnects
     * the client right after this call.
     */
    private void closeWearableApp(){
        Disposable subscription = Observable.fromCallable(() -> {
            PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/close");
            DataMap dataMap = dataMapRequest.getDataMap();
            dataMap.putLong("uptime", SystemClock.uptimeMillis());
            PutDataRequest putDataRequest = dataMapRequest.asPutDataRequest();
            Wearable.DataApi.putDataItem(mGoogleApiClient, putDataRequest);
            return Optional.empty();
        }).subscribe(
                data -> {},
                error -> Logger.e(TAG, error.getMessage(), error)
        );
        mCompositeDisposable.add(subscription);
    }

    /**
     * Encodes the bitmap as PNG into an in-memory asset for the data layer.
     */
    private static Asset createAssetFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, BITMAP_QUALITY, byteStream);
        final Asset asset = Asset.createFromBytes(byteStream.toByteArray());
        try {
            byteStream.close();
        } catch (IOException ex) {
            Log.w(TAG, ex);
        }
        return asset;
    }

    /**
     * Local binder; clients in the same process call getService for direct access to this
     * instance.
     */
    public class PlaybackServiceBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }
}
