/*
 * Plays a short preview of an audio file opened through a file or content URI and offers to open
 * it in the full player or add it to a playlist. onCreate checks the intent's URI; once storage
 * permission is settled, init builds the screen, runs two asynchronous lookups against the music
 * library provider, reads metadata and artwork, and asks PlaybackService to start the preview. The
 * activity binds to PlaybackService in onResume and unbinds in onPause, and the bound service
 * drives the play/pause button and the seek bar. Progress refreshes are scheduled on a background
 * HandlerThread and applied on the main thread. finish dismisses the preview unless the user has
 * moved on to the player.
 */
package biz.valnonix.mdplayer.ui.screens.playback;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.database.TrackMetadata;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.models.TrackInfo;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.playback.PlaybackService;
import biz.valnonix.mdplayer.playback.PreviewPlaybackQueryHandler;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.screens.BaseActivity;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Set;

public class PreviewPlaybackActivity extends BaseActivity implements MediaPlayer.OnCompletionListener {
    private static final String TAG = PreviewPlaybackActivity.class.getSimpleName();

    /**
     * Bundle keys for state kept across recreation; the permission flag and the play position are
     * written in onSaveInstanceState.
     */
    private static final String STORAGE_PERMISSION_DIALOG_OPEN_KEY = "storage_dialog_key";
    private static final String PREVIEW_STARTED = "preview_started";
    private static final String CURRENT_PLAY_POSITION = "current_play_position";

    /**
     * The seek bar runs from 0 to this value, and progress maps linearly onto the track duration:
     * with a 180000 ms track, progress 250 is 45000 ms.
     */
    private static final long PROGRESS_BAR_MULTIPLIER = 1000;
    private static final int MESSAGE_SHOW_PROGRESS = 0;
    private static final int TRANSITION_DURATION = 200;
    private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 101;
    
    /**
     * Started in onCreate before its looper is read, and quit in onDestroy; its looper backs
     * mMessageHandler.
     */
    private final HandlerThread mHandlerThread = new HandlerThread("PreviewPlaybackActivityThread");

    // Handler for inner thread
    private Handler mMessageHandler;

    private Uri mUri;

    private Bitmap mArtBitmap;
    private String mPath;

    private TrackMetadata mMetadata;

    private SeekBar mProgressBar;
    private ImageButton mButtonPlayPause;

    /**
     * Position taken from saved state; applied once the service connects and then cleared so later
     * reconnections do not seek again.
     */
    private Integer savedPos;

    /**
     * Guards against starting the preview twice: init starts it through the service only when
     * false, and the first service connection plays it and sets it true.
     */
    private boolean mPreviewStarted = false;
    /**
     * When true, finish leaves playback running instead of dismissing the preview; onResume resets
     * it.
     */
    private boolean mPlayerOpened = false;
    /**
     * True while a permission request is pending; saved across recreation so a rotation during the
     * dialog does not request again.
     */
    private boolean mAlreadyAskedForStoragePermission;
    /**
     * Set from StorageUtils.pathHasNoMedia for the file's path; when true the action buttons are
     * hidden.
     */
    private boolean mFileNotVisible;
    /**
     * True while the user drags the seek bar, so progress refreshes do not move the thumb under
     * the finger.
     */
    private boolean mDragging;
    /**
     * Keeps onUserLeaveHint from finishing while the playlist screen started from here is in
     * front.
     */
    private boolean mAddToPlaylistOpened = false;

    private long mTrackId = -1;  // used to jump to the preview track in player
    /**
     * Id of the folder's track list; -1 until the query in init finds it or prepareDatabase
     * inserts it.
     */
    private long mFolderTrackListId = -1;

    private final PlaybackManager mPlaybackManager = PlaybackManager.getInstance();
    private PlaybackService mPlaybackService;

    /**
     * Each bind in onResume ends here: the preview is played only if not yet started, a restored
     * position is applied once, and controls refresh if the layout exists.
     */
    private final ServiceConnection mPlaybackServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mPlaybackService = ((PlaybackService.PlaybackServiceBinder) service).getService();
            if (!mPreviewStarted) {
                mPlaybackService.playPreview(PreviewPlaybackActivity.this);
                mPreviewStarted = true;
            }
            if (savedPos != null) {
               mPlaybackService.seekTo(savedPos);
               savedPos = null;
            }
            // The button is null when init has not run yet, for example while the permission
            // dialog is still open.
            if (mButtonPlayPause != null) {
                updateControls();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Losing the service ends the screen.
            finish();
        }
    };

    /**
     * Looks the track up by folder and file name; if it is absent, prepareDatabase registers the
     * folder and inserts the track. The folder's track list then becomes the current playback list
     * at that track, playback is handed over from the preview, and mPlayerOpened is set before
     * finish so the preview is not dismissed.
     */
    private final View.OnClickListener mOpenInPlayer = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // check if track is already in database
            mTrackId = DatabaseUtils.getTrackIdByPath(mMetadata.getFileFolderPath(),
                    mMetadata.getFileName());

            if (mTrackId == -1) {
                prepareDatabase();
            }

            // mFolderTrackListId comes from the track list query in init or from prepareDatabase;
            // this button is enabled only after that query completes.
            mPlaybackManager.setCurrentPlaybackList(TrackListsManager.getTrackListFromTable(mFolderTrackListId), mTrackId);
            mPlaybackService.startPlaybackFromPreview();
            mPlayerOpened = true;
            Intent intent = new Intent(PreviewPlaybackActivity.this, MainFragmentHolderActivity.class);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
    };

    /**
     * Makes sure the folder and track exist in the library, then opens the main screen in playlist
     * mode for mTrackId. This activity is not finished, so the user comes back here, and both
     * flags stop leaving or finishing from ending the preview until onResume resets them.
     */
    private final View.OnClickListener mAddToPlaylist = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            prepareDatabase();

            mPlayerOpened = true;
            mAddToPlaylistOpened = true;

            Intent intent = new Intent(PreviewPlaybackActivity.this, MainFragmentHolderActivity.class);
            intent.putExtra("add_to_playlist", true);
            intent.putExtra("track_id", mTrackId);

            startActivity(intent);
        }
    };

    /**
     * Toggles the preview; updateControls then swaps the icon and starts or stops the progress
     * refresh loop.
     */
    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                if (mPlaybackService.isPlaying()) {
                    mPlaybackService.pausePreview();
                } else {
                    mPlaybackService.playPreview(PreviewPlaybackActivity.this);
                }
                updateControls();
        }
    };

    /**
     * The target position is computed on every user move and applied once, when the finger lifts.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        private int newPosition = 0;

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            // Drops a queued refresh so it cannot reposition the thumb during the drag.
            mMessageHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (mPlaybackService == null || !fromUser) {
                // We're not interested in programmatically generated changes to
                // the progress bar's position.
                return;
            }

            // The long cast keeps the product from overflowing int: a 3000000 ms track times
            // progress 1000 is 3e9. Example: duration 240000 and progress 500 give 120000 ms.
            newPosition = (int) (((long) mPlaybackService.getDuration() * progress) / PROGRESS_BAR_MULTIPLIER);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (mPlaybackService != null) {
                mPlaybackService.seekTo(newPosition);
            }

            mDragging = false;
            // Restarts the refresh loop if playback continues.
            updateControls();
        }
    };

    /**
     * Binding happens on every resume; BIND_ADJUST_WITH_ACTIVITY ties the service's priority to
     * this activity's visibility.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Back in front (e.g. from the playlist screen): leaving or finishing ends the preview again.
        mPlayerOpened = false;
        mAddToPlaylistOpened = false;

        // connect to service
        bindService(new Intent(this, PlaybackService.class),
                mPlaybackServiceConnection,Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY);
    }

    @Override
    public void onPause() {
        // Pending progress refreshes are dropped so none run while the activity is paused.
        mMessageHandler.removeCallbacksAndMessages(null);
        unbindService(mPlaybackServiceConnection);
        super.onPause();
    }

    /**
     * Granted means init builds the screen; a denial or an empty result from a cancelled dialog
     * closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                init();
            } else {
                finish();
            }

            // This allow us to ensure that we request this permission once and avoid
            // showing more than one dialog.
            mAlreadyAskedForStoragePermission = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Portrait is locked on every release except API level 26.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        super.onCreate(savedInstanceState);

        // The thread must be running before getLooper is called, or the handler has no looper to
        // attach to.
        mHandlerThread.start();
        mMessageHandler = new MessageHandler(mHandlerThread.getLooper(), this);

        if (savedInstanceState != null) {
            mPreviewStarted = savedInstanceState.getBoolean(PREVIEW_STARTED);
            // getInt yields 0 when the key is absent, so a restored state without a position seeks
            // to the start.
            savedPos = savedInstanceState.getInt(CURRENT_PLAY_POSITION);
        }
        
        final Intent intent = getIntent();
        // Only file and content URIs are accepted; anything else shows a toast and closes.
        if (intent == null || intent.getData() == null
                || !("file".equals(intent.getData().getScheme()) || "content".equals(intent.getData().getScheme()))) {

            ToastUtils.makeToast(R.string.cannot_open_preview);
            finish();
        } else {
            mUri = intent.getData();
            mPath = mUri.getPath();
            mFileNotVisible = StorageUtils.pathHasNoMedia(mPath);

            // Runtime permissions exist only from Android M, so earlier releases build the screen
            // at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                init();
            } else {
                checkStoragePermission(savedInstanceState);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STORAGE_PERMISSION_DIALOG_OPEN_KEY, mAlreadyAskedForStoragePermission);
        // Stored so the next instance can resume from this position through savedPos.
        outState.putInt(CURRENT_PLAY_POSITION, mPlaybackService.getCurrentPosition());
    }

    /**
     * If a request was already pending before recreation, nothing is done here and
     * onRequestPermissionsResult later calls init; otherwise the permission is requested or, when
     * already held, init runs.
     */
    private void checkStoragePermission(Bundle bundle) {
        // get a state of the dialog if we have one

        if (bundle != null) {
            mAlreadyAskedForStoragePermission = bundle.getBoolean(STORAGE_PERMISSION_DIALOG_OPEN_KEY, false);
        }

        if (!mAlreadyAskedForStoragePermission) {

            if (!StorageUtils.hasRWStoragePermission(this)) {
                mAlreadyAskedForStoragePermission = true;
                StorageUtils.requestWriteStoragePermission(this, PERMISSIONS_REQUEST_WRITE_STORAGE);

            } else {
                init();
            }
        }
    }

    /**
     * Builds the screen, starts the library lookups, loads metadata and artwork, and finally
     * starts the preview; a null metadata result stops at the toast and finish.
     */
    private void init() {
        setContentView(R.layout.activity_preview_playback);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        TextView tittle = findViewById(R.id.text_track_tittle_preview);
        TextView artist = findViewById(R.id.text_track_artist_preview);
        ImageView artwork = findViewById(R.id.track_cover_art_preview);
        mButtonPlayPause = findViewById(R.id.btn_pause_playback_preview);
        mButtonPlayPause.setOnClickListener(mPlayPauseListener);
        mProgressBar = findViewById(R.id.seekbar_progress_preview);
        mProgressBar.setOnSeekBarChangeListener(mSeekListener);
        mProgressBar.setMax((int) PROGRESS_BAR_MULTIPLIER);

        findViewById(R.id.preview_action_buttons_layout).setVisibility(mFileNotVisible ? View.GONE : View.VISIBLE);

        final Button addToPlaylist = findViewById(R.id.preview_action_button_add_to_playlist);
        // Both action buttons stay disabled until their query returns, so clicks never see ids
        // still being looked up.
        addToPlaylist.setEnabled(false);
        addToPlaylist.setOnClickListener(mAddToPlaylist);

        final Button openInPlayer = findViewById(R.id.preview_action_button_open_in_player);
        openInPlayer.setEnabled(false);
        openInPlayer.setOnClickListener(mOpenInPlayer);

        // A matching track row sets mTrackId; the button is enabled even with no row, leaving -1
        // so prepareDatabase inserts the track.
        PreviewPlaybackQueryHandler addToPlaylistQueryHandler = new PreviewPlaybackQueryHandler(getContentResolver(),
                new PreviewPlaybackQueryHandler.OnQueryCompleteListener() {
                    @Override
                    public void onQueryComplete(Cursor cursor) {
                        if (cursor != null) {
                            if(cursor.moveToFirst()) {
                                mTrackId = cursor.getLong(cursor.getColumnIndex("_id"));
                            }
                        }

                        if(cursor != null) {
                            cursor.close();
                        }
                        addToPlaylist.setEnabled(true);
                    }
                });

        File file = new File(mPath);
        addToPlaylistQueryHandler.startQuery(0, null, MusicLibraryProvider.Tracks.TracksEntry.CONTENT_URI, null,
                "file_folder_path= ? AND file_name = ?",
                new String[] {file.getParent(), file.getName()}, null);


        // Finds a non-excluded track list whose data1 column equals the file's folder path; its id
        // is used when opening the player.
        PreviewPlaybackQueryHandler openInPlayerQueryHandler = new PreviewPlaybackQueryHandler(getContentResolver(),
                new PreviewPlaybackQueryHandler.OnQueryCompleteListener() {
                    @Override
                    public void onQueryComplete(Cursor cursor) {
                        if (cursor != null) {
                            if(cursor.moveToFirst()) {
                                mFolderTrackListId = cursor.getLong(cursor.getColumnIndex("_id"));
                            }
                        }

                        if(cursor != null) {
                            cursor.close();
                        }
                        openInPlayer.setEnabled(true);
                    }
                });

        openInPlayerQueryHandler.startQuery(0, null, MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI, null,
                "data1 = ? AND track_lists.excluded=0",
                new String[] {file.getParent()}, null);

        // Content URIs read metadata through the application context; file URIs read it from the
        // file directly.
        if (mUri.getScheme().contains("content")) {
            mMetadata = TrackMetadata.getTrackMetadataForContent(getApplicationContext(), mUri, file, 0L);
        } else {
            mMetadata = TrackMetadata.getTrackMetadata(file, 0L);
        }

        if (mMetadata == null) {
            ToastUtils.makeToast(R.string.cannot_open_preview);
            finish();
            return;
        }

        TrackInfo trackInfo = TrackInfo.buildFromMetadata(mMetadata);

        tittle.setText(trackInfo.getTitle());
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR, tittle);

        artist.setText(trackInfo.getArtist());
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT, artist);

        // Artwork is read from the file path; null means no embedded image and leaves the current
        // one.
        byte[] byteArr = TrackMetadata.getArtwork(file);

        if (byteArr != null) {
            try {
                mArtBitmap = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length);

                if ( mArtBitmap == null) {
                    Log.i(TAG, "Couldn't create thumbnail for: " + file.getPath());
                } else {

                    // Scales so the longer side becomes 300 while keeping the aspect ratio, with
                    // integer division truncating: 1200x800 becomes 300x200 and 600x900 becomes
                    // 200x300.
                    if (mArtBitmap.getWidth() > 300 || mArtBitmap.getHeight() > 300) {
                        // the artwork is too large, shrink it
                        Log.i(TAG, "Thumbnail is too large: " + file.getPath() + " Shrinking...");

                        final int width = mArtBitmap.getWidth();
                        final int height = mArtBitmap.getHeight();

                        final int newWidth;
                        final int newHeight;

                        if (width > height) {
                            newWidth = 300;
                            newHeight = height * 300 / width;
                        } else {
                            newWidth = width * 300 / height;
                            newHeight = 300;
                        }
                        mArtBitmap = Bitmap.createScaledBitmap(mArtBitmap, newWidth, newHeight, false);
                    }

                    // Fades from the current image to the artwork over TRANSITION_DURATION
                    // milliseconds.
                    Drawable[] drawables = new Drawable[2];
                    drawables[0] = artwork.getDrawable();
                    drawables[1] = new BitmapDrawable(getResources(), mArtBitmap);
                    final TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
                    artwork.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(TRANSITION_DURATION);
                }
            } catch (IllegalArgumentException e) {
                // Fall through
            }
        }

        // Asks the service to start the preview of this URI through the PLAY_PREVIEW action, only
        // when it was not already started.
        if (!mPreviewStarted) {
            Intent play = new Intent(PreviewPlaybackActivity.this, PlaybackService.class);
            play.setAction("biz.valnonix.mdplayer.PLAY_PREVIEW");
            startService(play.setData(mUri));
        }
    }

    /**
     * Makes the track's folder a visible part of the library: adds it as a source folder unless it
     * lies in one, removes it from the hidden folders, and starts a scan after either change. Then
     * inserts the folder's track list and the track when their ids are still -1.
     */
    private void prepareDatabase() {
        File folder = new File(mUri.getPath()).getParentFile();
        String path = folder.getPath();
        boolean pathFound = false;
        Set<String> sourcePaths = DatabaseUtils.getSourceFolders();

        // check if track is a part of existing source folder
        for (String sourcePath : sourcePaths) {
            // The folder counts as covered when it is the source folder itself or lies inside it.
            if (path.equals(sourcePath) || path.startsWith(
                    sourcePath.endsWith(File.separator) ? sourcePath : sourcePath + File.separator)) {
                // Example: with source folder /sdcard/Music, folder /sdcard/Music/Rock matches
                // through the prefix /sdcard/Music/, while /sdcard/MusicOld does not.
                pathFound = true;
                break;
            }
        }

        // if not -> add this track to source
        if (!pathFound) {
            DatabaseUtils.addToSourceFolder(path);

            ToastUtils.makeToastLong(String.format(getString(R.string.folder_added_to_source), path));

            // refresh library
            MusicGrabberService.startScan();
        }

        // Hidden folders match only by exact path, so only the track's own folder is removed from
        // the hidden set.
        pathFound = false;
        Set<String> hiddenPaths = DatabaseUtils.getHiddenFolders();

        // check if track path is a part of excluded -> delete it
        for (String hiddenPath : hiddenPaths) {
            if (path.equals(hiddenPath)) {
                pathFound = true;
                break;
            }
        }

        if (pathFound) {
            DatabaseUtils.deleteFromHidden(path);

            ToastUtils.makeToastLong(String.format(getString(R.string.folder_excluded_from_hidden), path));
            // refresh library
            MusicGrabberService.startScan();
        }

        // Inserted only when the lookups in init or in the open-in-player click found nothing.
        if (mFolderTrackListId == -1) {
            mFolderTrackListId = DatabaseUtils.insertFolderTrackList(folder.getName(), folder.getPath());
        }

        if (mTrackId == -1) {
            mTrackId = DatabaseUtils.insertTrackMetadata(mMetadata);
        }
    }

    /**
     * Frees the artwork bitmap and stops the progress thread.
     */
    @Override
    protected void onDestroy() {
        if (mArtBitmap != null) {
            mArtBitmap.recycle();
        }
        mHandlerThread.quit();
        super.onDestroy();
    }

    /**
     * Leaving through Home or a similar action ends the activity and the preview, except while the
     * playlist screen started from here is open.
     */
    @Override
    public void onUserLeaveHint() {
        if (!mAddToPlaylistOpened) {
            finish();
        }
    }

    /**
     * Dismisses the preview on every exit unless playback was handed to the player or
     * add-to-playlist was chosen; needs a bound service.
     */
    @Override
    public void finish() {
        if (!mPlayerOpened && mPlaybackService != null) {
            mPlaybackService.dismissPreview();
            mPreviewStarted = false;
        }
        super.finish();
    }

    /**
     * Receives the end of the preview, since the activity passes itself to playPreview. Reloads
     * the URI, rewinds to 0, shows the play icon and redraws progress.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        mMessageHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        mPlaybackService.initPreview(mUri);
        mPlaybackService.seekTo(0);
        TypedArray attr = obtainStyledAttributes(R.style.MediaButton_Play_Mini, new int[] {
                android.R.attr.src
        });

        mButtonPlayPause.setImageResource(attr.getResourceId(0, 0));
        attr.recycle();

        setProgress();
    }


    /**
     * Runs on the background thread; each MESSAGE_SHOW_PROGRESS posts work to the main thread that
     * redraws progress and schedules the next refresh while playing and not dragging.
     */
    private static class MessageHandler extends Handler {
        private static final int PROGRESS_MULTIPLIER = 500;
        private static final int DELAY_MULTIPLIER = 500;
        private final WeakReference<PreviewPlaybackActivity> mActivity;

        // handler for main thread
        private final Handler mMainThreadHandler;

        public MessageHandler(Looper looper, PreviewPlaybackActivity activity) {
            super(looper);
            mActivity = new WeakReference<>(activity);
            mMainThreadHandler = new Handler(mActivity.get().getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            PreviewPlaybackActivity activity = mActivity.get();

            // No bound service means there is nothing to show.
            if (activity.mPlaybackService == null) {
                return;
            }

            switch (msg.what) {
                case MESSAGE_SHOW_PROGRESS:
                    mMainThreadHandler.post(() -> {

                        final int pos = activity.setProgress();
                        if (!activity.mDragging && activity.mPlaybackService.isPlaying()) {
                            // calculate delay and send message again
                            int delay = (PROGRESS_MULTIPLIER - (pos % PROGRESS_MULTIPLIER));
                            sendMessageDelayed(obtainMessage(MESSAGE_SHOW_PROGRESS), delay * DELAY_MULTIPLIER / PROGRESS_MULTIPLIER);
                        }
                    });

                    break;
            }
        }
    }

    /**
     * Needs both the service and the layout; the loop runs only while playing and is stopped
     * otherwise.
     */
    private void updateControls() {
        if (mPlaybackService == null) {
            return;
        }
        setProgress();

        TypedArray attr;

        if (mPlaybackService.isPlaying()) {
                attr = obtainStyledAttributes(R.style.MediaButton_Pause_Mini, new int[] {
                        android.R.attr.src
                });
                mButtonPlayPause.setImageResource(attr.getResourceId(0, 0));
                attr.recycle();

                // Kicks off the refresh loop, which then reschedules itself.
                mMessageHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        } else {
                attr = obtainStyledAttributes(R.style.MediaButton_Play_Mini, new int[] {
                        android.R.attr.src
                });
                mButtonPlayPause.setImageResource(attr.getResourceId(0, 0));
                attr.recycle();

                mMessageHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
        }
    }

    /**
     * Returns the current position in milliseconds and shows it on the bar; while unbound or
     * dragging it shows 0 and returns 0. A duration of 0 or less leaves the primary progress
     * unchanged.
     */
    private int setProgress() {
        if (mPlaybackService == null || mDragging) {
            mProgressBar.setProgress(0);
            return 0;
        }

        int position = mPlaybackService.getCurrentPosition();
        int duration = mPlaybackService.getDuration();

        if (mProgressBar != null) {
            if (duration > 0) {
                // PROGRESS_BAR_MULTIPLIER is long, so this is computed in long: position 60000
                // with duration 240000 gives 250.
                long pos = PROGRESS_BAR_MULTIPLIER * position / duration;
                mProgressBar.setProgress( (int) pos);
            }

            mProgressBar.setSecondaryProgress(0);
        }

        return position;
    }
}
