/*
 * Runs a background scan of the music storage folders and brings the app's music library content
 * provider in line with the files found. startScan launches the service in the foreground. Each
 * onStartCommand flags any running ScanTask to stop and queues a new one on a single shared worker
 * thread. The task walks each source folder depth-first, inserting, updating, deleting or
 * excluding track rows and folder track lists through batched ContentProviderOperations. It then
 * removes data for folders that no longer exist and excludes track lists for folders that were not
 * scanned. Progress goes out as SCAN_IN_PROGRESS, SCAN_FINISHED and SCAN_FIRST_FINISHED
 * broadcasts, and the service stops itself when done.
 */
package biz.valnonix.mdplayer.database;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.MusicLibraryProvider.HiddenFolders.HiddenFoldersEntry;
import biz.valnonix.mdplayer.database.MusicLibraryProvider.TrackLists.TrackListsEntry;
import biz.valnonix.mdplayer.database.MusicLibraryProvider.Tracks.TracksEntry;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.storage.MusicFilesFilenameFilter;
import biz.valnonix.mdplayer.storage.NotHiddenMediaFoldersFileFilter;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.utils.anroid.models.NotificationChannelInfo;
import biz.valnonix.utils.models.Action0;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class MusicGrabberService extends Service {

    /**
     * Id of the ongoing "scanning media" notification that keeps the service in the foreground
     * while a scan runs.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final String TAG = "MusicGrabberService";
    /**
     * Incoming action handled by mReceiver; while the service is alive, any sender of it gets a
     * SCAN_IN_PROGRESS broadcast back.
     */
    private static final String ACTION_REQUEST_SCAN_STATE = "biz.valnonix.mdplayer.REQUEST_SCAN_STATE";
    public static final String SCAN_FIRST_FINISHED = "biz.valnonix.mdplayer.SCAN_FIRST_FINISHED";
    public static final String SCAN_IN_PROGRESS = "biz.valnonix.mdplayer.SCAN_IN_PROGRESS";
    public static final String SCAN_FINISHED = "biz.valnonix.mdplayer.SCAN_FINISHED";

    /**
     * Paths of hidden folders loaded at the start of each scan; scanFolder removes each entry it
     * meets, so this set must be reloaded before every rescan.
     */
    private HashSet<String> mHiddenFolders;
    /**
     * Static so that a later onStartCommand, even on a new service instance, can reach and stop
     * the task started earlier.
     */
    private static ScanTask mScanTask;
    /**
     * Folder names, taken from string resources, that processFolder hides automatically on the
     * first scan or after a permission denial.
     */
    private final ArrayDeque<String> mExcludedFolders = new ArrayDeque<>();
    /**
     * One worker thread runs all scans in submission order, so a replacement task starts only
     * after the interrupted one has returned.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Registered from onCreate to onDestroy, so the answer to a scan-state request is always "in
     * progress" while the service exists.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendBroadcast(new Intent(SCAN_IN_PROGRESS));
        }
    };

    /**
     * Static entry point: starts the service as a foreground service through the application
     * context, which leads to onStartCommand and a new scan.
     */
    public static void startScan() {
        MDPlayerApplication application = MDPlayerApplication.getInstance();
        MiscUtils.startForegroundService(application, new Intent(application, MusicGrabberService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fills the excluded-name list before any scan can read it from processFolder.
        initExcludedFolders();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REQUEST_SCAN_STATE);
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground before any work, because a service launched with
        // startForegroundService must call startForeground soon after starting.
        MiscUtils.startForeground(this, buildNotification(this), NOTIFICATION_ID);

        if (mScanTask != null) {
            // only one task expected
            mScanTask.interruptSilently();
        }
        // The finish callback leaves the foreground and removes the notification once this task's
        // run() returns, unless a later start replaced it.
        mScanTask = new ScanTask(() -> stopForeground(true));
        mExecutor.submit(mScanTask);

        // The service is not recreated if the system kills it; a new scan needs another startScan.
        return START_NOT_STICKY;
    }

    /**
     * Indeterminate progress bar (max 0, indeterminate true) on the informational channel;
     * setOnlyAlertOnce stops repeated starts from alerting again.
     */
    private static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, NotificationChannelInfo.INFO.id)
                .setSmallIcon(R.drawable.about_ic_app_icon)
                .setOnlyAlertOnce(true)
                .setContentTitle(context.getString(R.string.scanning_media))
                .setProgress(0, 0, true)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    private void initExcludedFolders() {
        String android = getString(R.string.excluded_folder_android);
        String notifications = getString(R.string.excluded_folder_notifications);
        String ringtones = getString(R.string.excluded_folder_ringtones);
        String alarms = getString(R.string.excluded_folder_alarms);
        // Stored exactly as read; processFolder lowercases only the folder name it compares
        // against these entries.
        Collections.addAll(mExcludedFolders, android, notifications, ringtones, alarms);
    }

    /**
     * Runs as a Runnable on mExecutor rather than as its own thread, so interrupt and
     * isInterrupted are overridden to use a private volatile flag instead of Thread interruption.
     */
    private class ScanTask extends Thread {
        /**
         * Divisor turning milliseconds into seconds for the timing log, e.g. 2500 ms becomes 2.5
         * sec.
         */
        private static final float TIME_MULTIPLIER = 1000.0f;
        /**
         * Written on the thread that calls onStartCommand and read on the worker thread, hence
         * volatile.
         */
        private volatile Optional<Action0> onFinish;
        private volatile boolean isInterrupted;

        private ScanTask(Action0 onFinish) {
            this.onFinish = Optional.of(onFinish);
        }

        /**
         * Stops the scan without running the finish callback; used when a newer task takes over.
         */
        public void interruptSilently() {
            onFinish = Optional.empty();
            interrupt();
        }

        @Override
        public void interrupt() {
            // Only sets the flag; long steps check isInterrupted between units of work and return
            // early.
            isInterrupted = true;
        }

        @Override
        public boolean isInterrupted() {
            return isInterrupted;
        }

        @Override
        public void run() {
            try {
                // Exceptions are caught here so that the single worker thread stays usable for
                // later scans.
                scan();
            } catch (Exception e) {
                Logger.w(TAG, "ScanTask failed", e);
                // A failed scan that was not cancelled still reports completion and stops the
                // service; a cancelled one leaves that to the task that replaced it.
                if (!isInterrupted()) {
                    sendBroadcast(new Intent(SCAN_FINISHED));
                    stopSelf();
                }
            }
            // Runs after both a normal finish and a failure; empty after interruptSilently.
            onFinish.ifPresent(Action0::call);
        }

        private void scan() {
            // Sets the priority of the executor's worker thread, since that thread calls run();
            // the setting stays in force for later tasks on the same thread.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            long startMillis = SystemClock.uptimeMillis();
            Log.i(TAG, "-----Scan started");
            if (isInterrupted()) {
                return;
            }
            // Read before the scan so that the final broadcast reflects whether this run completes
            // the first scan.
            final boolean scanFinishedPreviously = MDPlayerPreferences.getFirstScanFinished();
            sendBroadcast(new Intent(SCAN_IN_PROGRESS));
            // fetch hidden folders
            mHiddenFolders = DatabaseUtils.getHiddenFolders();
            // scan storage folders
            ScanResults results = rescan();
            // check if scan has been over
            if (isInterrupted()) {
                sendBroadcast(new Intent(SCAN_FINISHED));
                return;
            }
            // check for outdated data
            // >> retrieve available storage folders
            Set<String> availableSources = MDPlayerPreferences.getMusicCustomSourcesEnabled()
                    ? DatabaseUtils.getCustomSourceStorageFolders()
                    : StorageUtils.getAvailableStorageFolders();
            // Folders known to the library that neither this scan nor the hidden-folder pass
            // visited, but that lie under a current source root, are treated as removed from disk.
            List<String> nonExistingAvailableFolders = findNonExistentFolders(
                    results, availableSources, getAllInAppFolders(getContentResolver())
            );
            deleteOutdatedData(nonExistingAvailableFolders);
            // find and delete excluded folders
            List<ExcludedFolder> excludedFolders = findExcludedFolders(getContentResolver(), results.scannedFolders);
            // don't delete tracks belonged to excluded folders if scan has been over
            if (isInterrupted()) {
                // Cancelled here with no broadcast; the replacing task sends its own progress and
                // finish broadcasts.
                return;
            }
            // exclude tracks belonged to excluded folders
            deleteExcludedTrackListsFolders(excludedFolders);
            // check if scan has been over
            if (isInterrupted()) {
                sendBroadcast(new Intent(SCAN_FINISHED));
                return;
            }
            // The first completed scan is announced with SCAN_FIRST_FINISHED; every later one with
            // SCAN_FINISHED.
            if (!scanFinishedPreviously) {
                sendBroadcast(new Intent(SCAN_FIRST_FINISHED));
            } else {
                sendBroadcast(new Intent(SCAN_FINISHED));
            }

            if (!scanFinishedPreviously) {
                // Saved only after all steps ran without cancellation, so a cancelled first scan
                // is treated as a first scan again next time.
                MDPlayerPreferences.saveFirstScanFinished(true);
            }

            Log.i(TAG, "-----Scan completed in: " + (SystemClock.uptimeMillis() - startMillis) / TIME_MULTIPLIER + " sec.");

            // No longer need the service
            stopSelf();
        }

        private List<String> findNonExistentFolders(ScanResults results, Set<String> sources, List<String> inAppFolders) {
            // Union of scanned and hidden-skipped folders, turned into a set for quick lookups.
            Set<String> scannedFolders = results.getMergedResults();
            // Example: with source "/sdcard", a library folder "/sdcard/Old" not seen in this scan
            // is returned, while a folder under a root that is no longer available is kept, since
            // its storage may only be unmounted.
            return StreamSupport.stream(inAppFolders)
                    .filter(inAppFolder -> !scannedFolders.contains(inAppFolder))
                    .filter(nonExistingFolder -> fromSources(sources, nonExistingFolder))
                    .collect(Collectors.toList());
        }

        private boolean fromSources(Set<String> sources, String nonExistingFolder) {
            // Plain string prefix test against each source root; an empty source set matches
            // nothing.
            return StreamSupport.stream(sources)
                    .anyMatch(nonExistingFolder::startsWith);
        }

        private void deleteOutdatedData(List<String> nonExistingAvailableFolders) {
            // Deletes every track row stored under each vanished folder, in batches of ten, before
            // removing the folders' track lists and hidden-folder entries.
            applyBatchOperations(StreamSupport.stream(nonExistingAvailableFolders)
                    .map(nonExistingFolder -> getTrackIdsByFolderPath(getContentResolver(), nonExistingFolder))
                    .flatMap(trackIds -> StreamSupport.stream(trackIds).map(this::composeDeleteTrackOperation))
                    .collect(Collectors.toList()));

            DatabaseUtils.deleteTrackListsByPaths(nonExistingAvailableFolders);
            DatabaseUtils.deleteFromHiddenByPath(nonExistingAvailableFolders);
        }

        private ScanResults rescan() {
            ArrayDeque<String> scanned = new ArrayDeque<>();
            ArrayList<String> skipped = new ArrayList<>();

            // Uses the same source choice as scan(), either custom sources or all available
            // storage, so the two stay consistent.
            for (String storageFolder :
                    MDPlayerPreferences.getMusicCustomSourcesEnabled() ?
                            DatabaseUtils.getCustomSourceStorageFolders() :
                            StorageUtils.getAvailableStorageFolders()) {
                if (isInterrupted()) {
                    // A partial result is returned on cancellation; scan() checks the flag again
                    // right after and stops.
                    return new ScanResults(scanned, skipped);
                }
                scanFolder(new File(storageFolder), scanned, skipped);
            }
            return new ScanResults(scanned, skipped);
        }

        /**
         * Recursive depth-first walk: nested folders are handled before the current folder's own
         * files, so a parent's processing always comes after all of its children.
         */
        private void scanFolder(File currentFolder, ArrayDeque<String> scannedDeque, List<String> skippedDeque) {
            // check if scanning folder hidden, if so - exclude it from the track lists
            boolean currentFolderHidden = mHiddenFolders.remove(currentFolder.getPath());
            if (currentFolderHidden) {
                // A hidden folder's track list and all its tracks are marked excluded, and the
                // tracks are taken out of the playback list, but its subfolders are still visited
                // below.
                DatabaseUtils.markFolderTrackListAsExcluded(currentFolder.getPath());
                // Recorded as skipped so that findNonExistentFolders does not treat the hidden
                // folder as deleted.
                skippedDeque.add(currentFolder.getPath());
                List<Long> trackIds = getTrackIdsByFolderPath(getContentResolver(), currentFolder.getPath());
                applyBatchOperations(new ArrayList<>(StreamSupport.stream(trackIds)
                        .map(this::composeExcludedTrackOperation)
                        .collect(Collectors.toList())));
                if (isInterrupted()) {
                    return;
                }
                if (trackIds.size() > 0) {
                    PlaybackManager.getInstance().deleteTracksFromPlaybackList(trackIds);
                }
            }
            // scan nested folders
            File[] nestedFolders = currentFolder.listFiles(new NotHiddenMediaFoldersFileFilter());
            if (nestedFolders != null) {
                for (File nestedFolder : nestedFolders) {
                    if (isInterrupted()) {
                        return;
                    }
                    scanFolder(nestedFolder, scannedDeque, skippedDeque);
                }
            }
            if (isInterrupted()) {
                return;
            }
            // process current folder
            if (!currentFolderHidden) {
                processFolder(currentFolder, scannedDeque);
            }
        }

        /**
         * Syncs one folder: existing track rows are matched to files on disk, updated, un-excluded
         * or deleted, new files are inserted, and everything is applied as one list of batched
         * operations.
         */
        private void processFolder(File folder, ArrayDeque<String> scannedDeque) {
            File[] musicFiles = folder.listFiles(new MusicFilesFilenameFilter());

            // Folders without music files are not added to scannedDeque, so an existing track list
            // for such a folder is later excluded by findExcludedFolders.
            if (musicFiles == null || musicFiles.length == 0) {
                return;
            }

            String folderName = folder.getName();
            String folderPath = folder.getPath();

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            List<Long> deletedTracks = new ArrayList<>();

            // skip excluded folders on the first scan or when permission was denied
            if ((!MDPlayerPreferences.getFirstScanFinished() || MDPlayerPreferences.getPermissionDenied()) && mExcludedFolders.contains(folderName.toLowerCase(Locale.ENGLISH))) {
                operations.add(composeInsertHideFolderOperation(folderPath, folderName));
                applyBatchOperations(operations);
                return;
            }
            sendBroadcast(new Intent(SCAN_IN_PROGRESS));

            scannedDeque.add(folderPath);

            // Obtains the id of the folder's track list, which the track queries and the exclude
            // flag below are keyed on.
            long folderTrackListId = DatabaseUtils.getFolderTrackListId(folderPath, folderName, true);
            HashSet<File> existingFilesToSync = new HashSet<>();
            // Files still left in this set after matching database rows are new and get inserted
            // below.
            Collections.addAll(existingFilesToSync, musicFiles);

            // Scan existing TrackList
            Cursor existingTracksCursor = DatabaseUtils.getTracksCursorFromFolderTrackList(folderTrackListId);
            int id = existingTracksCursor.getColumnIndex(BaseColumns._ID);
            int path = existingTracksCursor.getColumnIndex("file_folder_path");
            int name = existingTracksCursor.getColumnIndex("file_name");
            int lastModified = existingTracksCursor.getColumnIndex("last_modified");
            int addedTimestamp = existingTracksCursor.getColumnIndex("added_timestamp");
            int excluded = existingTracksCursor.getColumnIndex("excluded");
            while (existingTracksCursor.moveToNext()) {
                long trackId = existingTracksCursor.getLong(id);
                String trackPath = existingTracksCursor.getString(path);
                String trackFilename = existingTracksCursor.getString(name);
                boolean isExcluded = existingTracksCursor.getInt(excluded) > 0;
                // File equality compares paths, so a row matches only if its stored folder path
                // and name rebuild the same path that listFiles produced.
                File file = new File(trackPath, trackFilename);
                // Check if database entries match existing files
                if (existingFilesToSync.contains(file)) {
                    // The folder holds at least one known file, so its track list is flagged as
                    // not excluded; one such update is queued for every matching track.
                    operations.add(composeExcludeFalseTrackListOperation(folderTrackListId));
                    long lastModifiedLong = existingTracksCursor.getLong(lastModified);
                    long addedTimestampLong = existingTracksCursor.getLong(addedTimestamp);
                    // Check if metadata need to be updated
                    if (file.lastModified() > lastModifiedLong) {
                        if (isInterrupted()) {
                            // The cursor is closed here because this return comes before the close
                            // after the loop.
                            existingTracksCursor.close();
                            return;
                        }
                        TrackMetadata trackMetadata = TrackMetadata.getTrackMetadata(file, addedTimestampLong);
                        ContentProviderOperation operation = composeUpdateTrackMetadataOperation(trackId, trackMetadata);
                        if (operation != null) {
                            operations.add(operation);
                        }
                    } else if (isExcluded) {
                        TrackMetadata trackMetadata = TrackMetadata.getTrackMetadata(file, addedTimestampLong);
                        ContentProviderOperation operation = composeUpdateNotExcludedTrackMetadataOperation(trackId, trackMetadata);
                        if (operation != null) {
                            operations.add(operation);
                        }
                    }
                    existingFilesToSync.remove(file);
                } else {
                    // The row has no matching file in the folder, so it is deleted and its id is
                    // kept to drop it from the playback list.
                    operations.add(composeDeleteTrackOperation(trackId));
                    deletedTracks.add(trackId);
                }
            }
            existingTracksCursor.close();

            // One timestamp shared by all files added in this pass.
            long adding = System.currentTimeMillis();
            // Add new MusicFiles
            for (File file : existingFilesToSync) {
                if (isInterrupted()) {
                    return;
                }
                TrackMetadata trackMetadata = TrackMetadata.getTrackMetadata(file, adding);
                ContentProviderOperation operation = composeInsertTrackMetadataOperation(trackMetadata);
                // Files whose metadata could not be read produce null and are left out.
                if (operation != null) {
                    operations.add(operation);
                }
            }
            // don't apply operations if scanning was interrupted
            if (isInterrupted()) {
                // Nothing is written when cancelled, so a half-built operation list never reaches
                // the provider.
                return;
            }
            if (deletedTracks.size() > 0) {
                // delete tracks from playback list
                PlaybackManager.getInstance().deleteTracksFromPlaybackList(deletedTracks);
            }
            applyBatchOperations(operations);
        }

        @Nullable
        private ContentProviderOperation composeUpdateTrackMetadataOperation(long trackId, TrackMetadata trackMetadata) {
            if (trackMetadata == null) {
                return null;
            }
            String where = BaseColumns._ID + " = ?";
            String[] ids = new String[]{String.valueOf(trackId)};
            ContentValues cv = trackMetadata.getContentValues();
            return ContentProviderOperation.newUpdate(TracksEntry.CONTENT_URI)
                    .withValues(cv)
                    .withSelection(where, ids)
                    .withExpectedCount(1)
                    .build();
        }

        @Nullable
        private ContentProviderOperation composeUpdateNotExcludedTrackMetadataOperation(long trackId, TrackMetadata trackMetadata) {
            if (trackMetadata == null) {
                return null;
            }
            String where = BaseColumns._ID + " = ?";
            String[] ids = new String[]{String.valueOf(trackId)};
            ContentValues cv = trackMetadata.getContentValues();
            cv.put("excluded", 0);
            return ContentProviderOperation.newUpdate(TracksEntry.CONTENT_URI)
                    .withValues(cv)
                    .withSelection(where, ids)
                    .withExpectedCount(1)
                    .build();
        }

        /**
         * Inserts a hidden-folder row; the next scan will load it through
         * DatabaseUtils.getHiddenFolders and skip the folder.
         */
        private ContentProviderOperation composeInsertHideFolderOperation(String folderPath, String folderName) {
            ContentValues cv = new ContentValues();
            cv.put("path", folderPath);
            cv.put("name", folderName);
            return ContentProviderOperation
                    .newInsert(HiddenFoldersEntry.CONTENT_URI)
                    .withValues(cv)
                    .build();
        }

        /**
         * Applies operations in batches of ten to the music library provider authority. Example:
         * 23 operations give batchTimes 2, so slices 0–9 and 10–19 go in the loop and 20–22 in the
         * final call, after which observers are notified once.
         */
        private void applyBatchOperations(List<ContentProviderOperation> operations) {
            if (isInterrupted()) {
                return;
            }
            final int batchSize = 10;
            try {
                // Up to ten operations go in a single batch; an empty list does nothing and
                // notifies nobody.
                if (operations.size() > 0 && operations.size() <= batchSize) {
                    getContentResolver().applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", new ArrayList<>(operations));
                    notifyContentObservers();
                } else if (operations.size() > batchSize) {
                    int batchTimes = operations.size() / batchSize;
                    for (int i = 0; i < batchTimes; i++) {
                        if (isInterrupted()) {
                            // Cancelling between batches keeps the batches already applied and
                            // skips the observer notification.
                            return;
                        }
                        List<ContentProviderOperation> batchOperation = operations.subList(i * batchSize,
                                (i * batchSize) + batchSize);
                        getContentResolver().applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", new ArrayList<>(batchOperation));
                    }
                    // The remainder slice: from batchTimes*10 up to that index plus size%10; for
                    // an exact multiple of ten, such as 20, it is the empty range 20–20.
                    List<ContentProviderOperation> batchOperation = operations.subList(batchTimes * batchSize,
                            ((batchTimes * batchSize) + (operations.size() % batchSize)));
                    getContentResolver().applyBatch("biz.valnonix.mdplayer.provider.MusicLibrary", new ArrayList<>(batchOperation));
                    notifyContentObservers();
                }
            } catch (RemoteException | OperationApplicationException e) {
                Logger.e(TAG, e);
            }
        }

        /**
         * Returns every folder-type track list whose path (column data1) is not in this scan's
         * scanned folders, with its row id for the exclude update.
         */
        private List<ExcludedFolder> findExcludedFolders(ContentResolver contentResolver, ArrayDeque<String> scannedFolders) {
            List<ExcludedFolder> strings = new ArrayList<>();
            // Folder track lists are selected by the ordinal of TrackList.Type.FOLDER stored in
            // the type column.
            String selection = "type = " + TrackList.Type.FOLDER.ordinal();
            Cursor cursor = contentResolver.query(TrackListsEntry.CONTENT_URI, null, selection, null, null);
            int id = cursor.getColumnIndex(BaseColumns._ID);
            int path = cursor.getColumnIndex("data1");
            while (cursor.moveToNext()) {
                long mediaFolderId = cursor.getLong(id);
                String mediaFolder = cursor.getString(path);
                if (!scannedFolders.contains(mediaFolder)) {
                    ExcludedFolder excludedFolder = new ExcludedFolder(mediaFolderId, mediaFolder);
                    strings.add(excludedFolder);
                }
            }
            cursor.close();
            return strings;
        }

        /**
         * Paths of all folder-type track lists, read from column data1; used as the set of folders
         * the library currently knows.
         */
        private List<String> getAllInAppFolders(ContentResolver contentResolver) {
            List<String> strings = new ArrayList<>();
            String selection = "type = " + TrackList.Type.FOLDER.ordinal();
            Cursor cursor = contentResolver.query(TrackListsEntry.CONTENT_URI, null, selection, null, null);
            int path = cursor.getColumnIndex("data1");
            while (cursor.moveToNext()) {
                strings.add(cursor.getString(path));
            }
            cursor.close();
            return strings;
        }

        /**
         * For each excluded folder, marks its tracks and its track list as excluded, applies them,
         * and removes those tracks from the playback list.
         */
        private void deleteExcludedTrackListsFolders(List<ExcludedFolder> excludedFolders) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            StreamSupport.stream(excludedFolders)
                    .forEach(excludedFolder -> {
                        List<Long> trackIds = getTrackIdsByFolderPath(getContentResolver(), excludedFolder.path);
                        operations.addAll(
                                StreamSupport.stream(trackIds)
                                        .map(this::composeExcludedTrackOperation)
                                        .collect(Collectors.toList())
                        );
                        operations.add(composeExcludeTrackListOperation(excludedFolder.id));
                        // This return ends only the current folder's step inside forEach; the
                        // later steps reach applyBatchOperations, which does nothing once the flag
                        // is set.
                        if (isInterrupted()) {
                            return;
                        }
                        applyBatchOperations(operations);
                        // notify playback manager of files to be removed
                        if (trackIds.size() > 0) {
                            PlaybackManager.getInstance().deleteTracksFromPlaybackList(trackIds);
                        }
                    });
        }

        @Nullable
        private ContentProviderOperation composeInsertTrackMetadataOperation(TrackMetadata trackMetadata) {
            if (trackMetadata == null) {
                return null;
            }
            ContentValues cv = trackMetadata.getContentValues();
            return ContentProviderOperation
                    .newInsert(TracksEntry.CONTENT_URI)
                    .withValues(cv)
                    .build();
        }

        /**
         * Delete of a single track row by id; no expected count is set, so a row that is already
         * gone does not fail the batch.
         */
        private ContentProviderOperation composeDeleteTrackOperation(long trackId) {
            String where = BaseColumns._ID + " = ?";
            String[] ids = new String[]{String.valueOf(trackId)};
            return ContentProviderOperation
                    .newDelete(TracksEntry.CONTENT_URI)
                    .withSelection(where, ids)
                    .build();
        }

        /**
         * Marks a track as excluded instead of deleting it, keeping its row for when the folder is
         * no longer hidden.
         */
        private ContentProviderOperation composeExcludedTrackOperation(long trackId) {
            String where = BaseColumns._ID + " = ?";
            String[] ids = new String[]{String.valueOf(trackId)};
            return ContentProviderOperation
                    .newUpdate(TracksEntry.CONTENT_URI)
                    .withValue("excluded", "1")
                    .withSelection(where, ids)
                    .build();
        }

        private ContentProviderOperation composeDeleteTrackListOperation(long folderId) {
            String where = BaseColumns._ID + " = ?";
            String[] ids = new String[]{String.valueOf(folderId)};
            return ContentProviderOperation
                    .newDelete(TrackListsEntry.CONTENT_URI)
                    .withSelection(where, ids)
                    .build();
        }

        /**
         * Flags a folder track list as excluded; it is cleared again by
         * composeExcludeFalseTrackListOperation when the folder is found with known tracks.
         */
        private ContentProviderOperation composeExcludeTrackListOperation(long folderId) {
            String where = BaseColumns._ID + " = ?";
            String[] ids = new String[]{String.valueOf(folderId)};
            return ContentProviderOperation
                    .newUpdate(TrackListsEntry.CONTENT_URI)
                    .withValue("excluded", 1)
                    .withSelection(where, ids)
                    .build();
        }

        private ContentProviderOperation composeExcludeFalseTrackListOperation(long folderId) {
            String where = BaseColumns._ID + " = ?";
            String[] ids = new String[]{String.valueOf(folderId)};
            return ContentProviderOperation
                    .newUpdate(TrackListsEntry.CONTENT_URI)
                    .withValue("excluded", 0)
                    .withSelection(where, ids)
                    .build();
        }

        /**
         * Ids of tracks whose stored folder path equals the given path exactly; tracks in
         * subfolders are not included.
         */
        private List<Long> getTrackIdsByFolderPath(ContentResolver contentResolver, String path) {
            List<Long> ids = new ArrayList<>();
            String where = "file_folder_path = ?";
            String[] selectionArgs = {String.valueOf(path)};
            Cursor cursor = contentResolver.query(
                    MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_FOLDERS,
                    null,
                    where,
                    selectionArgs,
                    null
            );
            int id = cursor.getColumnIndex(BaseColumns._ID);
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(id));
            }
            cursor.close();
            return ids;
        }

        /**
         * Notifies content observers of every track, genre, artist, track list and hidden-folder
         * URI that a batch may have changed.
         */
        private void notifyContentObservers() {
            MiscUtils.notifyUriChange(TracksEntry.CONTENT_URI);
            MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_GENRES);
            MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_ARTISTS);
            MiscUtils.notifyUriChange(TrackListsEntry.CONTENT_URI);
            MiscUtils.notifyUriChange(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_TRACKS_FROM_FOLDERS);
            MiscUtils.notifyUriChange(HiddenFoldersEntry.CONTENT_URI);

            // notify local receivers of changed counts
            LocalBroadcastManager.getInstance(MusicGrabberService.this)
                    .sendBroadcast(new Intent(MusicLibraryProvider.TrackLists.SubEntry.CONTENT_URI_TRACK_LISTS_TRACKS_COUNT.toString()));
            LocalBroadcastManager.getInstance(MusicGrabberService.this)
                    .sendBroadcast(new Intent(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_GENRES_WITH_COUNT.toString()));
            LocalBroadcastManager.getInstance(MusicGrabberService.this)
                    .sendBroadcast(new Intent(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_ARTISTS_WITH_COUNT.toString()));
        }
    }

    /**
     * Result of rescan: folders actually processed and hidden folders skipped; only the first list
     * counts as scanned when excluded folders are looked up.
     */
    private class ScanResults {
        final ArrayDeque<String> scannedFolders;
        final List<String> skippedFolders;

        public ScanResults(ArrayDeque<String> scannedFolders, List<String> skippedFolders) {
            this.scannedFolders = scannedFolders;
            this.skippedFolders = skippedFolders;
        }

        /**
         * A set built from both lists, so duplicate paths collapse and lookups in
         * findNonExistentFolders are fast.
         */
        Set<String> getMergedResults() {
            List<String> merged = new ArrayList<>(scannedFolders);
            merged.addAll(skippedFolders);
            return new HashSet<>(merged);
        }
    }

    /**
     * Row id and path of a folder track list that this scan did not reach; the id drives the
     * exclude update and the path the track lookup.
     */
    private class ExcludedFolder {
        final long id;
        final String path;

        public ExcludedFolder(long id, String path) {
            this.id = id;
            this.path = path;
        }
    }

}
