/*
 * Binds the library's track-list rows (folders and playlists) from a cursor whose first row this
 * adapter never shows: the item count, the bubble text and the cursor positions are all shifted by
 * one to skip it. Each bound row gets its name, a pluralised track count, a folder or playlist
 * label and a placeholder cover, and then asks the thumbnail cache for artwork. The artwork hash
 * keys remembered per list id feed the shared-element transition name on later binds, so a row
 * whose art has loaded once can take part in a transition.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.SharedTransitionCallbacks;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

public class LibraryMainListAdapter extends AbstractListCursorAdapter implements Transitional {

    private static final String COUNT = "count";
    /**
     * Maps a track list id to the hash key of the artwork last delivered for it. Only the cache
     * callback fills it, and it is read when choosing the transition name, so it has no entry for
     * lists whose artwork has not loaded yet.
     */
    private final LongSparseArray<String> mLoadedArtworks = new LongSparseArray<>();
    private final Resources mResources;
    private final SharedTransitionCallbacks mCallbacks;

    public LibraryMainListAdapter(final Context context, SharedTransitionCallbacks callbacks) {
        super(context, R.layout.list_item_library_playlist);
        mResources = context.getResources();
        mCallbacks = callbacks;
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        // Shifts by one so that bubble position 0 reads cursor row 1, matching the hidden first
        // row.
        return super.getTextToShowInBubble(pos + 1);
    }

    @Override
    public int getBubbleTextItemsCount() {
        Cursor c = getCursor();
        if (c != null && isDataValid()) {
            int count = c.getCount();
            // Drops the hidden first row from the count; an empty cursor stays at 0 instead of
            // going to -1.
            if (count != 0) {
                count--;
            }
            return count;
        }
        return 0;
    }

    @Override
    public void bindView(final View view, Cursor cursor) {
        // The id is read with getInt and widened to long.
        final long id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        final int type = cursor.getInt(cursor.getColumnIndex("type"));
        final int tracksCount = cursor.getInt(cursor.getColumnIndex(COUNT));
        final String listName = cursor.getString(cursor.getColumnIndex("name"));

        TextView label1 = view.findViewById(R.id.label1);
        setTypeface(label1, listName);

        TextView tvTracksCount = view.findViewById(R.id.text_tracks_count);
        String tcText = mResources.getQuantityString(R.plurals.tracks_count, tracksCount, tracksCount);
        setTypeface(tvTracksCount, tcText);

        final ImageView coverImage = view.findViewById(R.id.cover_image);
        // Reset to the placeholder before loading, so a recycled view does not keep another list's
        // cover while the new artwork is fetched.
        coverImage.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);
        coverImage.setScaleType(ImageView.ScaleType.CENTER);

        TextView label2 = view.findViewById(R.id.label2);
        // The type column holds an enum ordinal; FOLDER shows the folder label and every other
        // type shows the playlist label.
        switch (TrackList.Type.values()[type]) {
            case FOLDER:
                setTypeface(label2, mResources.getString(R.string.folder));
                break;
            default:
                setTypeface(label2, mResources.getString(R.string.playlist));
                break;
        }

        ThumbnailCacheManager.CacheArtworkTask currentTask =
                (ThumbnailCacheManager.CacheArtworkTask) coverImage.getTag(R.id.task);
        ThumbnailCacheManager manager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        manager.setTaskToImageView(coverImage, currentTask);

        ThumbnailCacheManager.OnThumbnailCachedInMemory callback = new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
            @Override
            public void onCacheComplete(Bitmap bitmap, String hashKey, boolean isCached) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Bitmaps already in memory are set at once; others come in through a
                    // transition.
                    if (isCached) {
                        coverImage.setImageBitmap(bitmap);
                    } else {
                        MiscUtils.startBitmapTransition(coverImage, bitmap);
                    }
                    // Remembered so that later binds of this id pass the key to setTransition.
                    mLoadedArtworks.put(id, hashKey);
                    view.setTag(R.id.cover_id, hashKey);
                    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    coverImage.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
        };

        // On the first bind of an id the map has no key for it, so setTransition gets null.
        String transitionName = setTransition(mLoadedArtworks.get(id), String.valueOf(id),
                mCallbacks, coverImage, view);

        currentTask = manager.getLargeArtwork(TrackListsManager.getTrackListFromTable(id),
                transitionName, callback);
        // The task is kept on the view so that the next bind of this recycled view can hand it to
        // setTaskToImageView.
        coverImage.setTag(R.id.task, currentTask);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows that are not backed by the cursor are bound by the base adapter
        if (holder.getItemViewType() == TYPE_FOOTER || holder.getItemViewType() == TYPE_HEADER) {
            super.onBindViewHolder(holder, position);
            return;
        }

        CursorRecyclerViewAdapter.CursorViewHolder cursorViewHolder = (CursorRecyclerViewAdapter.CursorViewHolder) holder;
        cursorViewHolder.layout.setTag(Integer.valueOf(position));

        // Removes the headers, then adds one to skip the hidden first cursor row; with no headers,
        // adapter position 0 binds cursor row 1.
        if (!getCursor().moveToPosition(position - mHeaders.size() + 1)) {
            throw new IllegalStateException("\u0421ouldn't move cursor to position " +
                    (position - mHeaders.size() + 1));
        }

        bindView(cursorViewHolder.layout, getCursor());
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // Subtracts the hidden first row but never goes below zero.
        return count == 0 ? 0 : count - 1;
    }
}
