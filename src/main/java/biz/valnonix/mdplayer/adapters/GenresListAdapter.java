/*
 * Shows genres as list rows with a small placeholder and a cover built from each genre's tracks,
 * and skips the cursor's first row. The same one-row offset appears throughout. getItemCount and
 * getBubbleTextItemsCount drop one row, onBindViewHolder moves the cursor one row ahead, bubble
 * text is shifted by one, and the row tag is the position minus one. Header and footer rows go to
 * the base adapter unchanged.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.SharedTransitionCallbacks;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import java.util.HashMap;
import java.util.Map;

public class GenresListAdapter extends AbstractListCursorAdapter implements Transitional{

    /**
     * Maps each genre to the id of the last artwork loaded for it; setTransition receives this id
     * on later binds.
     */
    private final Map<String, String> mLoadedArtworks = new HashMap<>();
    private final String mUnknownId;
    private final String mUnknownGenre;
    private final SharedTransitionCallbacks mCallbacks;

    public GenresListAdapter(Context context,SharedTransitionCallbacks callbacks) {

        super(context, R.layout.list_item_library_cover);
        mUnknownId = context.getString(R.string.system_unknown);
        mUnknownGenre = context.getString(R.string.unknown_genre);
        mCallbacks = callbacks;
    }

    @Override
    public String getTextToShowInBubble(int position) {
        return super.getTextToShowInBubble(position + 1);
    }

    @Override
    public int getBubbleTextItemsCount() {
        Cursor cursor = getCursor();

        if (cursor != null && isDataValid()) {
            int count = cursor.getCount();
            // An empty cursor reports zero rather than -1; otherwise the skipped first row is left
            // out, so 5 rows give 4.
            return count == 0 ? 0 : count - 1;
        }

        return 0;
    }

    @Override
    public void bindView(final View recycleView, Cursor cursor) {
        final String genre = cursor.getString(cursor.getColumnIndex("genre"));
        final TextView label = recycleView.findViewById(R.id.label1);
        final ImageView coverImage = recycleView.findViewById(R.id.cover_image);

        // Tags the row with its cursor position minus one, so cursor row 1 is tagged 0, matching
        // the count without the skipped row.
        recycleView.setTag(Integer.valueOf(cursor.getPosition() - 1));

        recycleView.setTag(R.id.name, genre);
        String genreToShow;

        if (mUnknownId.equals(genre)) {
            genreToShow = mUnknownGenre;
        } else {
            genreToShow = genre;
        }

        coverImage.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);
        coverImage.setScaleType(ImageView.ScaleType.CENTER);

        setTypeface(label, genreToShow);

        final ThumbnailCacheManager thumbnailCacheManager = MDPlayerApplication.getInstance()
                .getThumbnailCacheManager();

        // Passes the task left on this recycled ImageView to the cache manager before a new
        // request replaces the R.id.task tag below.
        thumbnailCacheManager.setTaskToImageView(coverImage, (ThumbnailCacheManager.CacheArtworkTask) coverImage
                .getTag(R.id.task));

        ThumbnailCacheManager.OnThumbnailCachedInMemory cacheListener =
                new ThumbnailCacheManager.OnThumbnailCachedInMemory() {

                    @Override
                    public void onCacheComplete(Bitmap bitmap, String id, boolean immediate) {
                        // A missing or recycled bitmap leaves the placeholder centered, and this
                        // list layout applies no label color.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            if (immediate) {
                                coverImage.setImageBitmap(bitmap);
                            } else {
                                MiscUtils.startBitmapTransition(coverImage, bitmap);
                            }
                            // Remembering the id lets setTransition reuse it the next time this
                            // genre is bound.
                            mLoadedArtworks.put(genre, id);
                            recycleView.setTag(R.id.cover_id, id);
                            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        } else {
                            coverImage.setScaleType(ImageView.ScaleType.CENTER);
                        }
                    }

                };

        String key = setTransition(mLoadedArtworks.get(genre), genre, mCallbacks, coverImage, recycleView);

        coverImage.setTag(R.id.task, thumbnailCacheManager.getLargeArtwork(TrackListsManager
                .getGenreTrackList(String.valueOf(genre)), key, cacheListener));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int viewType = viewHolder.getItemViewType();

        // Header and footer rows are bound by the base adapter
        if (viewType == TYPE_FOOTER || viewType == TYPE_HEADER) {

            super.onBindViewHolder(viewHolder, i);
            return;
        }

        // Converts adapter position to cursor row by subtracting the header count and adding one
        // for the skipped first row; with one header, position 1 reads row 1.
        if (!getCursor().moveToPosition(i - mHeaders.size() + 1)) {
            // Throwing here stops a row from binding to whatever row the cursor last pointed at.
            throw new IllegalStateException("\u0421ouldn't move cursor to position " + (i - mHeaders.size()
                    + 1));
        }

        CursorRecyclerViewAdapter.CursorViewHolder holder = (CursorRecyclerViewAdapter.CursorViewHolder) viewHolder;

        bindView(holder.layout, getCursor());
    }

    @Override
    public int getItemCount() {
        // Zero stays zero rather than becoming -1; otherwise one row is removed for the skipped
        // first cursor row.
        int count = super.getItemCount();
        if (count == 0) {
            return 0;
        } else {
            return count - 1;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, not database ids, so they change whenever rows shift.
        return position;
    }
}
