/*
 * Binds folder rows from a cursor into checkable list items, showing the folder name and a cover
 * fetched through the thumbnail cache for the folder's track list. Each bind passes the task
 * already stored on the image view to the cache manager, starts a new request and stores that task
 * back on the view. Artwork ids are remembered per folder id and passed to later requests.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

public class CheckableFoldersListAdapter extends AbstractCheckableListAdapter {

    /**
     * Keyed by the folder's _id value, holding the artwork id reported by the cache.
     */
    private final LongSparseArray<String> mLoadedArtworks = new LongSparseArray<>();

    public CheckableFoldersListAdapter(Context context) {
        super(context, R.layout.list_item_library_checkable);
    }

    @Override
    public void bindView(View view, Cursor c) {
        super.bindView(view, c);
        final String   name = c.getString(c.getColumnIndex("name"));
        // The _id column is read as an int and widened to long, and it keys both the artwork map
        // and the track-list lookup.
        final long     id = c.getInt(c.getColumnIndex("_id"));
        final int      position = c.getPosition();
        ImageView      coverImage = view.findViewById(R.id.type_image);
        TextView label = view.findViewById(R.id.label1);
        setTypeface(label, name);
        ThumbnailCacheManager.CacheArtworkTask task
                = (ThumbnailCacheManager.CacheArtworkTask) coverImage.getTag(R.id.task);

        ThumbnailCacheManager cacheManager
                = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        cacheManager.setTaskToImageView(coverImage, task);
        ThumbnailCacheManager.OnThumbnailCachedInMemory libraryListener = new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
            @Override
            public void onCacheComplete(Bitmap bitmap, String loadedId, boolean immediate) {
                // A null or recycled bitmap is ignored, leaving whatever image the view already
                // shows.
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (immediate) {
                        coverImage.setImageBitmap(bitmap);
                    } else {
                        MiscUtils.startBitmapTransition(coverImage, bitmap);
                        mLoadedArtworks.put(id, loadedId);
                    }
                }
            }
        };

        // Null when nothing has been recorded for this folder yet.
        String artworkId = mLoadedArtworks.get(id);
        task = cacheManager.getLargeArtwork(
                TrackListsManager.getTrackListFromTable(id), artworkId, libraryListener);
        coverImage.setTag(R.id.task, task);
        checkMatchText(label);
        // The checkbox is set last, after the cover request starts, using the cursor position.
        setCheckBox(view, position, coverImage);
    }
}
