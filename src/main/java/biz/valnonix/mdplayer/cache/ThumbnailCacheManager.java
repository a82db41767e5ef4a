/*
 * Loads cover art for tracks and track lists into a two-level cache: LRU memory caches of decoded
 * bitmaps and disk caches of JPEG files, each kept in a small and a large scale. The public get
 * methods check memory first. On a miss they start a CacheArtworkTask on a fixed thread pool, and
 * the task calls back into cacheArtwork. That method looks on disk, then falls back to art
 * embedded in the audio file or an image in the track's folder, downsamples it, writes it to disk
 * and fills memory. Results reach callers as a bitmap and key or as a FileProvider content URI.
 * String keys are shared by every cache level, and a track-to-folder key map lets tracks without
 * their own art reuse their folder's image.
 */
package biz.valnonix.mdplayer.cache;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;
import androidx.core.content.FileProvider;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cue.CueParser;
import biz.valnonix.mdplayer.cue.CueSheet;
import biz.valnonix.mdplayer.cue.CueSheetWrapper;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.TrackMetadata;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.models.QueryParams;
import biz.valnonix.mdplayer.models.TrackInfo;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class ThumbnailCacheManager implements CacheConstants {
    private static final String TAG = ThumbnailCacheManager.class.getSimpleName();
    /**
     * JPEG keeps files small but stores no alpha channel, so transparent areas of source art are
     * flattened when written to either disk cache.
     */
    private final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int THUMBNAIL_QUALITY = 90;
    public static final int UNKNOWN_MAX_TEXTURE_SIZE = 512;
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 512;
    /**
     * Caps decoded art at 512 px per side: a preference of 4096 gives 512, while a preference of
     * 256 gives 256. Read once when the class is initialised, so a later preference change has no
     * effect until the process restarts.
     */
    private static final int MAX_TEXTURE_SIZE = Math.min(MDPlayerPreferences.getMaxTextureSize(), DEFAULT_MAX_TEXTURE_SIZE);
    /**
     * Small thumbnails are forced to exactly 300x300, both when derived from a large disk file and
     * when scaled in writeToDiskCache.
     */
    public static final int THUMBNAIL_SIZE_SMALL = 300;
    /**
     * The two values the Scale annotation stands for; getBitmapFromMemoryCache rejects any other
     * int with IllegalArgumentException.
     */
    private static final int SCALE_LARGE = 0;
    public static final int SCALE_SMALL = 1;
    /**
     * Must match a FileProvider declared for the app whose paths cover the thumbnails directories,
     * or FileProvider.getUriForFile fails for the cached files.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "biz.valnonix.mdplayer.fileprovider";
    /**
     * Disk caches keyed by the same artwork ids as the memory caches; a small thumbnail can be
     * rebuilt from the large file, but not the reverse.
     */
    private DiskLruImageCache mSmallImagesDiskLruCache;
    private DiskLruImageCache mLargeImagesDiskLruCache;
    /**
     * The small cache counts entries, while the large cache counts kilobytes through its sizeOf
     * override.
     */
    private LruCache<String, Bitmap> mSmallImagesCache;
    private LruCache<String, Bitmap> mLargeImagesCache;
    /**
     * Maps a track key such as "T42" to its folder key such as "F7" for tracks without embedded
     * art, filled by mapTracksToTrackList and read only by getLargeArtwork(long, ...). Concurrent
     * because pool threads write it while the caller's thread reads it.
     */
    private final Map<String, String> sTrackToTrackListArtworkMap = new ConcurrentHashMap<>();
    private ExecutorService mExecutor;
    /**
     * Kept so dropPendingCacheTasks can build a replacement pool of the same size after shutting
     * the old one down.
     */
    private int mExecutorPoolSize;
    /**
     * Holds weak references to the last 15 started tasks so they can be cancelled without keeping
     * them alive. Entries are not removed when a task finishes, so the queue fills as requests
     * accumulate.
     */
    private final Queue<WeakReference<AsyncTask>> sExecutorWorkQueue = new LinkedBlockingQueue<WeakReference<AsyncTask>>(15) {
        @Override
        public boolean offer(WeakReference<AsyncTask> weakReference) {
            // When full, the oldest entry is evicted and its task cancelled before the new one is
            // added. The 16th request therefore cancels the 1st; cancelling a task that has
            // already completed has no effect.
            if (remainingCapacity() == 0) {
                AsyncTask asyncTask = sExecutorWorkQueue.remove().get();
                if (asyncTask != null) {
                    asyncTask.cancel(true);
                }
            }
            return super.offer(weakReference);
        }
    };

    /**
     * Order matters only in that all three steps must finish before any get method runs, since
     * those use the caches and mExecutor.
     */
    public ThumbnailCacheManager(Context context) {
        initDiskLruCache(context);
        initImagesCache();
        initExecutorsPoolSize();

    }

    /**
     * Cancels every tracked task and replaces the executor, so no callbacks from earlier requests
     * reach their listeners.
     */
    public void dropPendingCacheTasks() {
        for (WeakReference<AsyncTask> weakReference : sExecutorWorkQueue) {
            // Every task offered to the queue in this class is a CacheArtworkTask, which the cast
            // relies on. Listeners are cleared before cancel so a task that completes in the
            // meantime has no one to notify.
            if (weakReference.get() != null) {
                ((CacheArtworkTask) weakReference.get()).clearListeners();
                weakReference.get().cancel(true);
            }
        }
        sExecutorWorkQueue.clear();
        // shutdownNow interrupts running work, and the new pool receives only tasks started after
        // this call.
        mExecutor.shutdownNow();
        mExecutor = Executors.newFixedThreadPool(mExecutorPoolSize);
    }

    private void initDiskLruCache(Context context) {
        // The two directory names separate the scales on disk; the numeric limits are passed
        // straight to DiskLruImageCache.
        mSmallImagesDiskLruCache = new DiskLruImageCache(context, "thumbnails/small", 100);
        mLargeImagesDiskLruCache = new DiskLruImageCache(context, "thumbnails/large", 500);
    }

    private void initImagesCache() {
        // Counts entries, not bytes, because this cache has no sizeOf override.
        mSmallImagesCache = new LruCache<>(10); //10 elements on list
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        // Budget is in KB: with a 256 MB heap limit, 262144 / 8 gives 32768 KB, about 64 bitmaps
        // of 512x512 in RGB_565 at 512 KB each.
        mLargeImagesCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Must use the same unit as the budget above, kilobytes, or eviction would trigger
                // far too early or too late.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private void initExecutorsPoolSize() {
        int cpuAmount = Runtime.getRuntime().availableProcessors();
        // Machines with four or more cores get 2 threads, fewer cores get one thread per core: 8
        // cores give 2, 3 cores give 3.
        mExecutorPoolSize = (cpuAmount >= 4) ? 2 : cpuAmount;
        mExecutor = Executors.newFixedThreadPool(mExecutorPoolSize);
    }

    /**
     * Returns null on a memory hit after calling the listener synchronously on the caller's
     * thread, so callers must accept both a null return and an immediate callback. Otherwise the
     * running task is returned and its result arrives later through onPostExecute.
     */
    public CacheArtworkTask getSmallArtwork(long trackId, OnThumbnailCachedInMemory listener) {
        String artworkId = getTrackArtworkId(trackId);
        Bitmap bitmap = getBitmapFromMemoryCache(artworkId, SCALE_SMALL);
        if (bitmap != null) {
            listener.onCacheComplete(bitmap, artworkId, true);
            return null;
        } else {
            CacheArtworkTask cacheArtworkTask = new CacheArtworkTask(this,
                    listener, trackId, SCALE_SMALL);
            sExecutorWorkQueue.offer(new WeakReference<AsyncTask>(cacheArtworkTask.executeOnExecutor(mExecutor)));
            return cacheArtworkTask;
        }
    }

    /**
     * Looks up the track's own key, then the folder key mapped to it, before starting a task. A
     * hit on the folder image reports the folder key, not the track key, to the listener.
     */
    public CacheArtworkTask getLargeArtwork(long trackId, OnThumbnailCachedInMemory listener) {
        String artworkId = getTrackArtworkId(trackId);
        Bitmap bitmap = getBitmapFromMemoryCache(artworkId, SCALE_LARGE);
        if (bitmap != null) {
            listener.onCacheComplete(bitmap, artworkId, true);
            return null;
        } else {
            // The map is filled only after a folder image was cached by cacheArtwork(String, int),
            // so tracks with no mapping here always go to the task path.
            if (sTrackToTrackListArtworkMap.containsKey(artworkId)) {
                String trackListArtworkId = sTrackToTrackListArtworkMap.get(artworkId);
                bitmap = getBitmapFromMemoryCache(trackListArtworkId, SCALE_LARGE);
                if (bitmap != null) {
                    listener.onCacheComplete(bitmap, trackListArtworkId, true);
                    return null;
                }
            }
            CacheArtworkTask cacheArtworkTask = new CacheArtworkTask(this,
                    listener, trackId, SCALE_LARGE);
            sExecutorWorkQueue.offer(new WeakReference<AsyncTask>(cacheArtworkTask.executeOnExecutor(mExecutor)));
            return cacheArtworkTask;
        }
    }

    /**
     * A null list returns null with no callback. A null artwork id is derived from the list, and
     * the task computes its own key again in cacheArtwork(TrackList, int).
     */
    public CacheArtworkTask getLargeArtwork(TrackList trackList, String trackListArtworkId, OnThumbnailCachedInMemory listener) {
        if (trackList == null) {
            return null;
        }
        if (trackListArtworkId == null) {
            trackListArtworkId = getTrackListArtworkId(trackList);
        }
        Bitmap bitmap = getBitmapFromMemoryCache(trackListArtworkId, SCALE_LARGE);
        if (bitmap != null) {
            listener.onCacheComplete(bitmap, trackListArtworkId, true);
            return null;
        } else {
            CacheArtworkTask cacheArtworkTask = new CacheArtworkTask(this,
                    listener, trackList, SCALE_LARGE);
            sExecutorWorkQueue.offer(new WeakReference<AsyncTask>(cacheArtworkTask.executeOnExecutor(mExecutor)));
            return cacheArtworkTask;
        }
    }

    /**
     * Clears only the large memory and disk entries; the small thumbnail stays. Returns true only
     * when a large file existed and was deleted.
     */
    public boolean removeLargeArtworkFromCache(TrackList trackList) {
        String artworkId = getTrackListArtworkId(trackList);
        mLargeImagesCache.remove(artworkId);
        File file = mLargeImagesDiskLruCache.getExistingBitmapFile(artworkId);
        return file != null && file.delete();
    }

    /**
     * The URI variants skip the memory check entirely because a URI can come only from a disk
     * file, so they always start a task.
     */
    public CacheArtworkTask getSmallArtwork(long trackId, OnThumbnailCachedByUri listener) {
        CacheArtworkTask cacheArtworkTask = new CacheArtworkTask(this,
                listener, trackId, SCALE_SMALL);
        sExecutorWorkQueue.offer(new WeakReference<AsyncTask>(cacheArtworkTask.executeOnExecutor(mExecutor)));
        return cacheArtworkTask;
    }

    public CacheArtworkTask getLargeArtwork(long trackId, OnThumbnailCachedByUri listener) {
        CacheArtworkTask cacheArtworkTask = new CacheArtworkTask(this,
                listener, trackId, SCALE_LARGE);
        sExecutorWorkQueue.offer(new WeakReference<AsyncTask>(cacheArtworkTask.executeOnExecutor(mExecutor)));
        return cacheArtworkTask;
    }


    /**
     * Memory-only lookup; a miss returns null and never touches disk.
     */
    private Bitmap getBitmapFromMemoryCache(String artworkId, @Scale int scale) {
        if (scale == SCALE_SMALL) {
            return mSmallImagesCache.get(artworkId);
        } else if (scale == SCALE_LARGE) {
            return mLargeImagesCache.get(artworkId);
        } else {
            throw new IllegalArgumentException("Wrong scale type!");
        }
    }

    /**
     * Disk lookup that also warms the matching memory cache and returns the bitmap, file and
     * content URI together, or null when nothing is on disk. A file that exists but fails to
     * decode still yields data with a null bitmap. Every CachedArtworkData built in this class
     * passes false for fromCache; memory hits report true to listeners directly instead.
     */
    private CachedArtworkData getDataFromDiskCache(String artworkId, @Scale int scale) {
        Bitmap bitmap = null;
        File file;
        Uri artworkUri;

        // RGB_565 uses two bytes per pixel instead of four, halving memory for cached art at the
        // cost of colour depth; dithering softens the banding this causes.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;//TODO make this choose config
        options.inDither = true;


        if (scale == SCALE_LARGE) {
            file = mLargeImagesDiskLruCache.getExistingBitmapFile(artworkId);
            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (artworkId != null && bitmap != null) {
                    mLargeImagesCache.put(artworkId, bitmap);
                }
                // Resolved after the memory put, so a URI is returned even if decoding failed.
                artworkUri = FileProvider.getUriForFile(MDPlayerApplication.getInstance(),
                        FILE_PROVIDER_AUTHORITY,
                        file);
                return new CachedArtworkData(artworkId, bitmap, file, artworkUri, false);
            }
        } else if (scale == SCALE_SMALL) {
            file = mSmallImagesDiskLruCache.getExistingBitmapFile(artworkId);
            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (artworkId != null && bitmap != null) {
                    mSmallImagesCache.put(artworkId, bitmap);
                }
                artworkUri = FileProvider.getUriForFile(MDPlayerApplication.getInstance(),
                        FILE_PROVIDER_AUTHORITY,
                        file);
                return new CachedArtworkData(artworkId, bitmap, file, artworkUri, false);
            } else {
                // With no small file, a small thumbnail is derived from the large file, written to
                // the small disk cache and returned. A later small request then finds it directly.
                file = mLargeImagesDiskLruCache.getExistingBitmapFile(artworkId);
                if (file != null) {
                    // The 3-argument shrinkBitmap reads the large file's bounds itself. It only
                    // downsamples by an integer factor, so a 512x512 large file gives ratio 2 and
                    // about 256x256, not exactly 300.
                    bitmap = shrinkBitmap(file.getPath(), THUMBNAIL_SIZE_SMALL, THUMBNAIL_SIZE_SMALL); //check if ok!!!
                    file = mSmallImagesDiskLruCache.getNewBitmapFile(artworkId);
                    writeBitmapToFile(file, bitmap);
                    if (artworkId != null && bitmap != null) {
                        mSmallImagesCache.put(artworkId, bitmap);
                    }
                    artworkUri = FileProvider.getUriForFile(MDPlayerApplication.getInstance(),
                            FILE_PROVIDER_AUTHORITY,
                            file);
                    return new CachedArtworkData(artworkId, bitmap, file, artworkUri, false);
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
        // Reached when the large branch finds no file; the small branch returns on every path.
        return null;
    }

    /**
     * Same lookup as getDataFromDiskCache but returns only the bitmap, or null on a miss;
     * writeToDiskCache uses it to reload a freshly written large JPEG.
     */
    private Bitmap getFromDiskCache(String artworkId, @Scale int scale) {
        Bitmap bitmap = null;
        File file;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;//TODO make this choose config
        options.inDither = true;

        if (scale == SCALE_LARGE) {
            file = mLargeImagesDiskLruCache.getExistingBitmapFile(artworkId);
            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (artworkId != null && bitmap != null) {
                    mLargeImagesCache.put(artworkId, bitmap);
                }
            }
        } else if (scale == SCALE_SMALL) {
            file = mSmallImagesDiskLruCache.getExistingBitmapFile(artworkId);
            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (artworkId != null && bitmap != null) {
                    mSmallImagesCache.put(artworkId, bitmap);
                }
            } else {
                file = mLargeImagesDiskLruCache.getExistingBitmapFile(artworkId);
                if (file != null) {
                    bitmap = shrinkBitmap(file.getPath(), THUMBNAIL_SIZE_SMALL, THUMBNAIL_SIZE_SMALL); //check if ok!!!
                    file = mSmallImagesDiskLruCache.getNewBitmapFile(artworkId);
                    writeBitmapToFile(file, bitmap);
                    if (artworkId != null && bitmap != null) {
                        mSmallImagesCache.put(artworkId, bitmap);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * The full bitmap is always written to the large disk cache first, even for a small request,
     * so a later large request for the same id finds it on disk. The passed bitmap is recycled in
     * both branches unless scaling returns it unchanged, so callers must not use it after this
     * call. Null input returns null with
     * nothing written.
     */
    private CachedArtworkData writeToDiskCache(String artworkId, @Scale int scale, Bitmap bitmap) {
        // Decode failures upstream arrive here as a null bitmap, which ends the request with no
        // disk write.
        if (bitmap == null) {
            return null;
        }
        Bitmap returnedBitmap;
        File file = null;
        Uri artworkUri;

        // Written for both scales so the large disk cache is always filled and small thumbnails
        // can later be rebuilt from it.
        file = mLargeImagesDiskLruCache.getNewBitmapFile(artworkId);
        writeBitmapToFile(file, bitmap);
        if (scale == SCALE_LARGE) {
            // Reloading from the file means the cached and returned bitmap is the RGB_565 decode
            // of the JPEG, not the original, and matches what later disk hits produce.
            returnedBitmap = getFromDiskCache(artworkId, scale);
            bitmap.recycle();
            if (artworkId != null && returnedBitmap != null) {
                mLargeImagesCache.put(artworkId, returnedBitmap);
            }
            artworkUri = FileProvider.getUriForFile(MDPlayerApplication.getInstance(),
                    FILE_PROVIDER_AUTHORITY,
                    file);
            return new CachedArtworkData(artworkId, returnedBitmap, file, artworkUri, false);
        }
        if (scale == SCALE_SMALL) {
            // Scales straight to 300x300 without keeping aspect ratio, so a 600x400 image is
            // stretched to a square; filtering is off.
            returnedBitmap = Bitmap.createScaledBitmap(bitmap, THUMBNAIL_SIZE_SMALL, THUMBNAIL_SIZE_SMALL, false);
            if (returnedBitmap != bitmap) {
                bitmap.recycle();
            }
            file = mSmallImagesDiskLruCache.getNewBitmapFile(artworkId);
            writeBitmapToFile(file, returnedBitmap);
            if (artworkId != null && returnedBitmap != null) {
                mSmallImagesCache.put(artworkId, returnedBitmap);
            }
            artworkUri = FileProvider.getUriForFile(MDPlayerApplication.getInstance(),
                    FILE_PROVIDER_AUTHORITY,
                    file);
            return new CachedArtworkData(artworkId, returnedBitmap, file, artworkUri, false);
        }
        return null;
    }

    /**
     * Entry point for a single track, run on a pool thread by CacheArtworkTask. Tracks flagged as
     * having embedded art use key "T<id>"; all others fall back to the folder image under the
     * folder's key. Returns null when the track is unknown, the art cannot be read or decoded, or
     * nothing could be written.
     */
    public CachedArtworkData cacheArtwork(long trackId, @Scale int scale) {
        TrackInfo trackInfo = DatabaseUtils.getTrackInfoFromTracksTable(trackId);

        if (trackInfo == null) {
            Logger.e(TAG, "getMediaFilePath(): trackInfo == null, id: " + trackId);
            return null;
        }

        if (trackInfo.hasArtwork()) {
            String artworkId = getTrackArtworkId(trackId);
            CachedArtworkData cachedArtworkData = getDataFromDiskCache(artworkId, scale);
            if (cachedArtworkData != null) {
                return cachedArtworkData;
            } else {
                // Reached only when neither scale is on disk, so the art is extracted from the
                // audio file's metadata.
                File file = new File(trackInfo.getFilePath());
                byte[] rawArtwork = TrackMetadata.getArtwork(file);
                if (rawArtwork == null) {
                    Log.i(TAG, "Couldn't retrieve thumbnail from: " + file.getPath());
                    return null;
                }
                Bitmap bitmap;

                try {
                    int[] size = getBitmapSizeFromArray(rawArtwork);
                    // Only the header is read first, to choose a sample size. A 1200x1000 image
                    // gives ratios 3 and 2, so it is decoded with inSampleSize 3. Art at or below
                    // the limit is decoded at full size.
                    if (size[0] > MAX_TEXTURE_SIZE || size[1] > MAX_TEXTURE_SIZE) {
                        Log.i(TAG, "Thumbnail is too large: " + file.getPath() + " Shrinking...");
                        bitmap = shrinkBitmap(rawArtwork, size[0], size[1], MAX_TEXTURE_SIZE, MAX_TEXTURE_SIZE);
                    } else {
                        bitmap = decodeFromByteArray(rawArtwork);
                    }
                } catch (IllegalArgumentException e) {
                    Logger.e(TAG, "Cannot decode artwork from bytes: " + file.getPath());
                    return null;
                }

                return writeToDiskCache(artworkId, scale, bitmap);
            }
        } else {
            // Tracks without embedded art share their folder's image instead of getting a
            // per-track entry.
            return cacheArtwork(trackInfo.getFolderPath(), scale);
        }
    }

    /**
     * Uses the first artwork file found in the folder and caches it under the folder's track-list
     * key. On success, mapTracksToTrackList links the folder's art-less tracks to that key so
     * later getLargeArtwork(long, ...) calls hit memory directly.
     */
    private CachedArtworkData cacheArtwork(String folderPath, @Scale int scale) {
        File folder = new File(folderPath);

        File artworkFile = StorageUtils.getFirstArtworkFile(folder);
        if (artworkFile == null) {
            return null;
        }
        // The track-list id for the folder is looked up by path and becomes part of the "F" key.
        long trackListId = DatabaseUtils.getFolderTrackListId(folder.getPath(), null, false);
        String artworkId = getFolderArtworkId(trackListId);
        CachedArtworkData cachedArtworkData = getDataFromDiskCache(artworkId, scale);
        if (cachedArtworkData != null) {
            // Mapping is also refreshed on a disk hit, because the map lives only in memory and is
            // empty after a restart.
            mapTracksToTrackList(trackListId);
            return cachedArtworkData;
        }

        Bitmap bitmap;

        // Undecodable images report bounds of -1, which falls to the plain decode; that returns
        // null, so writeToDiskCache writes nothing.
        int[] size = getBitmapSizeFromFile(artworkFile.getPath());
        if (size[0] > MAX_TEXTURE_SIZE || size[1] > MAX_TEXTURE_SIZE) {
            Log.i(TAG, "Thumbnail is too large: " + artworkFile.getPath() + " Shrinking...");
            bitmap = shrinkBitmap(artworkFile.getPath(), size[0], size[1], MAX_TEXTURE_SIZE, MAX_TEXTURE_SIZE);
        } else {
            bitmap = BitmapFactory.decodeFile(artworkFile.getPath());
        }

        CachedArtworkData cachedData = writeToDiskCache(artworkId, scale, bitmap);
        if (cachedData != null) {
            mapTracksToTrackList(trackListId);
            return cachedData;
        } else {
            return null;
        }
    }

    /**
     * CUE lists are resolved to the audio file the sheet points to and cached under that track's
     * "T" key, so the returned artwork id differs from the list's own key. Other list types use
     * cacheTrackListArtwork. Any parse error returns null.
     */
    public CachedArtworkData cacheArtwork(TrackList trackList, @Scale int scale) {
        if (trackList.getType() == TrackList.Type.CUE) {
            File cueFile = new File(trackList.getData1());
            CueSheetWrapper cueSheetWrapper;

            try {
                CueSheet cueSheet = CueParser.parse(cueFile);
                cueSheetWrapper = new CueSheetWrapper(cueSheet, cueFile);
            } catch (Exception e) {
                Logger.e(TAG, e);
                return null;
            }
            File trackFile = cueSheetWrapper.getTrackFile();
            // The track is found by folder and file name of the referenced file; the resulting id
            // is handled like any other track id.
            long trackId = DatabaseUtils.getTrackIdByPath(trackFile.getParent(), trackFile.getName());
            return cacheArtwork(trackId, scale);
        } else {
            return cacheTrackListArtwork(trackList, scale);
        }
    }

    /**
     * Cancels the given task and clears the view's R.id.task tag; a null task leaves the view
     * untouched.
     */
    public void setTaskToImageView(ImageView imageView, CacheArtworkTask task) {
        if (task != null) {
            task.cancel(true);
            imageView.setTag(R.id.task, null);
        }
    }

    /**
     * Picks a random track of the list, trying embedded art first and then its folder image, and
     * caches the result under the list's key. A disk hit returns before any query. The pick is
     * random, so the chosen cover can differ between the first caching of two identical lists.
     */
    private CachedArtworkData cacheTrackListArtwork(TrackList trackList, @Scale int scale) {
        String artworkId = getTrackListArtworkId(trackList);
        CachedArtworkData cachedArtworkData = getDataFromDiskCache(artworkId, scale);
        if (cachedArtworkData != null) {
            return cachedArtworkData;
        }

        // Null when the list has no tracks at all, which ends the request.
        TrackInfo trackInfo = getRandomTrackFromTrackList(trackList);
        if (trackInfo == null) {
            return null;
        }

        Bitmap bitmap = getBitmapForTrack(trackInfo);

        if (bitmap == null) {
            // A track chosen from the fallback query may have no embedded art, so the folder image
            // is tried next.
            bitmap = getBitmapForFolder(trackInfo.getFolderPath());
        }

        if (bitmap == null) {
            return null;
        }
        return writeToDiskCache(artworkId, scale, bitmap);
    }

    /**
     * Prefers tracks flagged as having art and falls back to any track only when none match. The
     * first cursor is closed before being replaced, and the last one after use.
     */
    private TrackInfo getRandomTrackFromTrackList(TrackList trackList) {
        Cursor cursor = getTracksWithArtworksFromTrackListCursor(trackList);
        TrackInfo trackInfo = getRandomTrackFromCursor(cursor);
        if (trackInfo == null) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = getTracksFromTrackListCursor(trackList);
            trackInfo = getRandomTrackFromCursor(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return trackInfo;
    }

    /**
     * Reuses the list's own query, sorted by the saved orders, and narrows it to tracks whose
     * has_artwork column is 1.
     */
    private Cursor getTracksWithArtworksFromTrackListCursor(TrackList trackList) {
        ContentResolver contentResolver = MDPlayerApplication.getInstance().getContentResolver();
        QueryParams queryParams = TrackListsManager.getQueryParamsTracksTable(trackList,
                SortStateSaver.getSortOrderTracks(), SortStateSaver.getSortOrderPlayList());
        String selection = queryParams.getSelection();
        // Appending keeps any existing filter; with no selection, the artwork test becomes the
        // whole selection.
        if (!TextUtils.isEmpty(selection)) {
            selection += " AND has_artwork=?";
        } else {
            selection = "has_artwork=?";
        }

        String[] selectionArgs = queryParams.getSelectionArgs();
        if (selectionArgs != null) {
            // The new argument goes last so it lines up with the "?" just appended at the end of
            // the selection.
            selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
            selectionArgs[selectionArgs.length - 1] = "1";
        } else {
            selectionArgs = new String[]{"1"};
        }

        return contentResolver.query(
                queryParams.getContentUri(),
                queryParams.getProjection(),
                selection,
                selectionArgs,
                null
        );
    }

    private Cursor getTracksFromTrackListCursor(TrackList trackList) {
        ContentResolver contentResolver = MDPlayerApplication.getInstance().getContentResolver();
        QueryParams queryParams = TrackListsManager.getQueryParamsTracksTable(trackList,
                SortStateSaver.getSortOrderTracks(), SortStateSaver.getSortOrderPlayList());
        return contentResolver.query(
                queryParams.getContentUri(),
                queryParams.getProjection(),
                queryParams.getSelection(),
                queryParams.getSelectionArgs(),
                null
        );
    }

    /**
     * A null or empty cursor gives null. Otherwise one row is chosen uniformly from 0 to count-1
     * and built into a TrackInfo.
     */
    private static TrackInfo getRandomTrackFromCursor(Cursor cursor) {
        if (cursor != null && cursor.getCount() > 0) {
            Random random = new Random();
            // The cursor is left at the chosen row, and the caller closes it.
            cursor.moveToPosition(random.nextInt(cursor.getCount()));
            return TrackInfo.buildFromCursor(cursor);
        } else {
            return null;
        }
    }

    /**
     * Reads embedded art and decodes it within the texture limit, returning null when the file has
     * none or decoding raises IllegalArgumentException.
     */
    private Bitmap getBitmapForTrack(TrackInfo trackInfo) {
        if (trackInfo == null) {
            return null;
        }
        Bitmap bitmap;
        File file = new File(trackInfo.getFilePath());
        byte[] rawArtwork = TrackMetadata.getArtwork(file);
        if (rawArtwork == null) {
            return null;
        }

        try {
            int[] size = getBitmapSizeFromArray(rawArtwork);
            if (size[0] > MAX_TEXTURE_SIZE || size[1] > MAX_TEXTURE_SIZE) {
                bitmap = shrinkBitmap(rawArtwork, size[0], size[1], MAX_TEXTURE_SIZE, MAX_TEXTURE_SIZE);
            } else {
                bitmap = decodeFromByteArray(rawArtwork);
            }
        } catch (IllegalArgumentException e) {
            Logger.e(TAG, "getBitmapForTrack: Cannot decode artwork from bytes: " + file.getPath());
            return null;
        }

        return bitmap;
    }

    /**
     * Decodes the first artwork file in the folder within the texture limit, or returns null when
     * the folder has none.
     */
    private Bitmap getBitmapForFolder(String folderPath) {
        Bitmap bitmap;
        File folder = new File(folderPath);
        File artworkFile = StorageUtils.getFirstArtworkFile(folder);

        if (artworkFile == null) {
            return null;
        }

        int[] size = getBitmapSizeFromFile(artworkFile.getPath());

        if (size[0] > MAX_TEXTURE_SIZE || size[1] > MAX_TEXTURE_SIZE) {
            bitmap = shrinkBitmap(artworkFile.getPath(), size[0], size[1], MAX_TEXTURE_SIZE, MAX_TEXTURE_SIZE);
        } else {
            bitmap = BitmapFactory.decodeFile(artworkFile.getPath());
        }

        return bitmap;
    }

    private Bitmap decodeFromByteArray(byte[] data) {
        return decodeFromByteArray(data, null);
    }

    /**
     * Wraps the bytes in FlushedInputStream so skips inside the decoder always advance. Null
     * options mean a full-size decode with default settings.
     */
    private static Bitmap decodeFromByteArray(byte[] data, BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        try {
            InputStream is = new FlushedInputStream(new ByteArrayInputStream(data));
            // A fresh ByteArrayInputStream is marked at position 0, so reset leaves it at the
            // start of the data.
            is.reset();
            Bitmap artwork = BitmapFactory.decodeStream(is, null, options);
            is.close();
            return artwork;
        } catch (IOException e) {
            Logger.e(TAG, e);
            return null;
        }
    }

    /**
     * Compresses as JPEG at quality 90 and always closes the stream. Any failure, including a
     * missing directory, is logged and returns false, and null input returns false without
     * touching disk.
     */
    private boolean writeBitmapToFile(File saveFile, Bitmap bitmap) {
        if (saveFile == null || bitmap == null) {
            return false;
        }
        try {
            FileOutputStream fos;
            fos = new FileOutputStream(saveFile);
            try {
                bitmap.compress(COMPRESS_FORMAT, THUMBNAIL_QUALITY, fos);
            } finally {
                fos.close();
            }
            return true;
        } catch (Exception e) {
            Logger.e(TAG, e);
            return false;
        }
    }

    /**
     * Decodes only the header, so no pixel memory is allocated; the array is {width, height}.
     */
    private int[] getBitmapSizeFromFile(String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Byte-array counterpart of getBitmapSizeFromFile, used for embedded art.
     */
    private int[] getBitmapSizeFromArray(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * Unlike the other overloads, this one reads the bounds itself, since callers pass only the
     * target size.
     */
    private Bitmap shrinkBitmap(String pathName, int maxWidth, int maxHeight) {
        int[] size = getBitmapSizeFromFile(pathName);

        Bitmap bitmap = null;

        // Ratios round up so the result never exceeds the target: a 1000x700 file against 300x300
        // gives ceil(3.33)=4 and ceil(2.33)=3, so inSampleSize is 4.
        final int widthRatio = (int) Math.ceil((float) size[0] / maxWidth);
        final int heightRatio = (int) Math.ceil((float) size[1] / maxHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // If either dimension is larger than the maxSize, calculate the max(widthRatio, heightRatio) as the inSampleSize.
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(pathName, options);

        return bitmap;
    }

    /**
     * Same sampling rule as above for a file whose size the caller already measured. When both
     * ratios are 1 or less, inSampleSize stays at its default and the image decodes at full size.
     */
    private Bitmap shrinkBitmap(String pathName, int width, int height, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;

        final int widthRatio = (int) Math.ceil((float) width / maxWidth);
        final int heightRatio = (int) Math.ceil((float) height / maxHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // If either dimension is larger than the maxSize, calculate the max(widthRatio, heightRatio) as the inSampleSize.
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(pathName, options);

        return bitmap;
    }

    /**
     * Byte-array version of the same sampling rule, decoding through decodeFromByteArray so the
     * stream wrapper is applied.
     */
    private Bitmap shrinkBitmap(byte[] rawData, int width, int height, int maxWidth, int maxHeight) {
        Bitmap bitmap;

        final int widthRatio = (int) Math.ceil((float) width / maxWidth);
        final int heightRatio = (int) Math.ceil((float) height / maxHeight);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // If either dimension is larger than the maxSize, calculate the max(widthRatio, heightRatio) as the inSampleSize.
        if (heightRatio > 1 || widthRatio > 1) {
            if (heightRatio > widthRatio) {
                options.inSampleSize = heightRatio;
            } else {
                options.inSampleSize = widthRatio;
            }
        }
        options.inJustDecodeBounds = false;
        bitmap = decodeFromByteArray(rawData, options);

        return bitmap;
    }

    /**
     * Maps each track of the list that lacks embedded art to the folder key; tracks with their own
     * art keep their "T" key.
     */
    private void mapTracksToTrackList(long trackListId) {
        List<TrackInfo> tracks = DatabaseUtils.tracksFromTrackList(trackListId);
        String trackListArtworkId = getFolderArtworkId(trackListId);
        for (TrackInfo t : tracks) {
            if (!t.hasArtwork()) {
                String trackArtworkId = getTrackArtworkId(t.getId());
                sTrackToTrackListArtworkMap.put(trackArtworkId, trackListArtworkId);
            }
        }
    }

    /**
     * "T" and "F" prefixes keep track and folder keys apart in the shared caches: track 5 gives
     * "T5", while track list 5 gives "F5".
     */
    private String getTrackArtworkId(long trackId) {
        return "T" + trackId;
    }

    private String getFolderArtworkId(long trackListId) {
        return "F" + trackListId;
    }

    /**
     * A list with a real id uses the folder-style key "F<id>". Lists with id -1 are keyed by "F"
     * plus type plus name, so two unsaved lists with the same type and name share one entry.
     */
    private String getTrackListArtworkId(TrackList trackList) {
        long trackListId = trackList.getId();
        if (trackListId != -1L) {
            return getFolderArtworkId(trackListId);
        } else {
            return "F" + trackList.getType() + trackList.getName();
        }
    }

    /**
     * Background job for one request: it holds either a track id or a track list, plus exactly one
     * listener kind. Only the URI constructor is public; memory-listener tasks are created through
     * the manager's get methods.
     */
    public static class CacheArtworkTask extends AsyncTask<Void, Void, CachedArtworkData> {
        private final ThumbnailCacheManager mThumbnailCacheManager;
        private OnThumbnailCachedByUri cachedByUriListener;
        private OnThumbnailCachedInMemory cachedInMemoryListener;
        private TrackList trackList = null;
        /**
         * -1 marks that no track id was given, so cacheArtwork falls through to the track list.
         */
        private long trackId = -1L;
        private final int scaleType;

        public CacheArtworkTask(ThumbnailCacheManager thumbnailCacheManager, OnThumbnailCachedByUri listener, long trackId, @Scale int scaleType) {
            mThumbnailCacheManager = thumbnailCacheManager;
            this.trackId = trackId;
            cachedByUriListener = listener;
            this.scaleType = scaleType;
        }

        private CacheArtworkTask(ThumbnailCacheManager thumbnailCacheManager, OnThumbnailCachedInMemory listener, long trackId, @Scale int scaleType) {
            mThumbnailCacheManager = thumbnailCacheManager;
            this.trackId = trackId;
            cachedInMemoryListener = listener;
            this.scaleType = scaleType;
        }

        private CacheArtworkTask(ThumbnailCacheManager thumbnailCacheManager, OnThumbnailCachedInMemory listener, TrackList trackList, @Scale int scaleType) {
            mThumbnailCacheManager = thumbnailCacheManager;
            this.trackList = trackList;
            cachedInMemoryListener = listener;
            this.scaleType = scaleType;
        }

        @Override
        protected CachedArtworkData doInBackground(Void... params) {
            try {
                // Lowers the pool thread's priority so decoding competes less with the UI; the
                // priority stays set on that pooled thread for later tasks.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                return cacheArtwork();
            } catch (Exception e) {
                // Any exception, including the missing-input IllegalArgumentException, becomes a
                // null result, so the listener sees a failure instead of a crash.
                Logger.e(TAG, e);
                return null;
            }
        }

        private CachedArtworkData cacheArtwork() {
            if (isCancelled()) {
                return null;
            }
            CachedArtworkData data = null;

            // A track id takes precedence when both are set, though the constructors set only one.
            if (trackId != -1L) {
                data = mThumbnailCacheManager.cacheArtwork(trackId, scaleType);
            } else if (trackList != null) {
                data = mThumbnailCacheManager.cacheArtwork(trackList, scaleType);
            } else {
                throw new IllegalArgumentException("Both TrackList and trackId not set!");
            }
            return data;
        }

        /**
         * Drops listener references so a cancelled or abandoned task no longer holds on to the UI
         * objects they point to.
         */
        void clearListeners() {
            cachedInMemoryListener = null;
            cachedByUriListener = null;
        }

        @Override
        protected void onCancelled() {
            // When cancelled, AsyncTask calls this instead of onPostExecute, so listeners are
            // never called for a cancelled task.
            Log.v("onCancelled", "onCancelled");
            super.onCancelled();
            clearListeners();
        }

        /**
         * Runs on the main thread. The memory listener wins if set, and a null result still
         * triggers a callback with nulls so callers can show a placeholder.
         */
        @Override
        protected void onPostExecute(CachedArtworkData data) {
            if (cachedInMemoryListener != null) {
                if (data != null) {
                    cachedInMemoryListener.onCacheComplete(data.getArtwork(), data.getArtworkId(), data.isFromCache());
                } else {
                    cachedInMemoryListener.onCacheComplete(null, null, false);
                }
            } else if (cachedByUriListener != null) {
                if (data != null) {
                    cachedByUriListener.onCacheComplete(data.getArtworkUri());
                } else {
                    cachedByUriListener.onCacheComplete(null);
                }
            }

        }
    }

    /**
     * Receives a content URI for the cached file, or null on failure.
     */
    public interface OnThumbnailCachedByUri {
        void onCacheComplete(Uri artworkUri);
    }

    /**
     * Receives the bitmap and the key it is cached under, which may be a folder key for a track.
     * fromCache is true only for synchronous memory hits.
     */
    public interface OnThumbnailCachedInMemory {
        void onCacheComplete(Bitmap artwork, String artworkId, boolean fromCache);
    }

    /**
     * Immutable result passed from the background work to onPostExecute. The bitmap may be null
     * even when the file and URI are set.
     */
    public static class CachedArtworkData {
        private final String artworkId;
        private final Bitmap artwork;
        private final File artworkFile;
        private final Uri artworkUri;
        private final boolean fromCache;

        public CachedArtworkData(String artworkId, Bitmap artwork, File artworkFile, Uri artworkUri, boolean fromCache) {
            this.artworkId = artworkId;
            this.artwork = artwork;
            this.artworkFile = artworkFile;
            this.artworkUri = artworkUri;
            this.fromCache = fromCache;
        }

        public String getArtworkId() {
            return artworkId;
        }

        public Bitmap getArtwork() {
            return artwork;
        }

        public File getArtworkFile() {
            return artworkFile;
        }

        public Uri getArtworkUri() {
            return artworkUri;
        }

        public boolean isFromCache() {
            return fromCache;
        }
    }

    /**
     * Source-only marker for the SCALE_SMALL and SCALE_LARGE ints; it does no checking at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Scale {
    }

    /**
     * Makes skip always advance: when the wrapped stream skips nothing, one byte is read instead,
     * and the loop stops only at n bytes or end of stream.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // A zero skip does not mean end of stream, so a single read decides: -1 ends the
                // loop, anything else counts as one byte skipped.
                if (bytesSkipped == 0L) {
                    int aByte = read();
                    if (aByte < 0) {
                        break;  // we reached EOF
                    } else {
                        // Example: skip(10) on a stream whose skip keeps returning 0 reads ten
                        // single bytes and returns 10, or fewer if the data ends first.
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
