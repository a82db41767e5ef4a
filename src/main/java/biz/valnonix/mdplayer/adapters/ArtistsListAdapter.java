/*
 * Lists artists from a cursor with a small cover and the name, hiding the cursor's first row.
 * getItemCount drops one row, and onBindViewHolder moves the cursor one row past the adapter
 * position minus headers. getTextToShowInBubble and getBubbleTextItemsCount apply the same offset,
 * so fast-scroll bubbles match what is shown. Covers come from the thumbnail cache, with the task
 * kept on the image view, and loaded artwork ids are remembered per artist for later binds and
 * shared-element transitions.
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

public class ArtistsListAdapter extends AbstractListCursorAdapter implements Transitional {
    private final Map<String, String> mLoadedArtworks = new HashMap<>();
    private final String              mUnknownId;
    private final String              mUnknownArtist;
    private final SharedTransitionCallbacks mCallbacks;

    public ArtistsListAdapter(Context context, SharedTransitionCallbacks callbacks) {
        super(context, R.layout.list_item_library_cover);
        mUnknownId = context.getString(R.string.system_unknown);
        mUnknownArtist = context.getString(R.string.unknown_artist);
        mCallbacks = callbacks;
    }

    // the first cursor row is not shown, so adapter positions are shifted by one
    @Override
    public String getTextToShowInBubble(int pos) {
        return super.getTextToShowInBubble(pos + 1);
    }

    @Override
    public int getBubbleTextItemsCount() {
        // A missing cursor or invalid data gives 0; otherwise the hidden first row is left out, so
        // 5 rows give 4 and 0 rows stay 0 rather than -1.
        Cursor cursor = getCursor();
        if (cursor == null || !isDataValid()) {
            return 0;
        }
        int count = cursor.getCount();
        return count == 0 ? 0 : count - 1;
    }

    @Override
    public void bindView(View view, Cursor cursor) {
        final String artist = cursor.getString(cursor.getColumnIndex("artist"));
        final TextView label = view.findViewById(R.id.label1);
        final ImageView coverImage = view.findViewById(R.id.cover_image);
        final int position = cursor.getPosition();

        // The untagged slot holds the index among shown rows, so cursor row 1 is tagged 0.
        view.setTag(position - 1);
        view.setTag(R.id.name, artist);


        String displayName = artist;
        String unknownArtistId = mUnknownId;

        // Rows matching the system unknown marker get the localized unknown-artist label.
        if (unknownArtistId.equals(artist)) {
            displayName = mUnknownArtist;
        }

        // The placeholder is set first so a recycled row does not keep another artist's cover
        // while loading.
        coverImage.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);
        coverImage.setScaleType(ImageView.ScaleType.CENTER);
        setTypeface(label, displayName);

        ThumbnailCacheManager cacheManager
                = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        ThumbnailCacheManager.CacheArtworkTask task
                = (ThumbnailCacheManager.CacheArtworkTask) coverImage.getTag(R.id.task);

        cacheManager.setTaskToImageView(coverImage, task);
        ThumbnailCacheManager.OnThumbnailCachedInMemory listListener = new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
            @Override
            public void onCacheComplete(Bitmap bitmap, String artworkId, boolean immediate) {
                // Immediate results are set at once, and later ones fade in through a transition.
                if (bitmap != null && !bitmap.isRecycled()) {
                    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (immediate) {
                        coverImage.setImageBitmap(bitmap);
                    } else {
                        MiscUtils.startBitmapTransition(coverImage, bitmap);
                    }
                    mLoadedArtworks.put(artist, artworkId);
                    view.setTag(R.id.cover_id, artworkId);
                    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    // Without a usable bitmap the placeholder stays centered.
                    coverImage.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
        };

        String artworkId = mLoadedArtworks.get(artist);
        // setTransition may replace the remembered artwork id, and the cache request uses its
        // result.
        artworkId = setTransition(artworkId, artist, mCallbacks, coverImage, view);
        task = cacheManager.getLargeArtwork(
                TrackListsManager.getArtistTrackList(String.valueOf(artist)),
                artworkId, listListener);

        coverImage.setTag(R.id.task, task);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        // Header and footer views go to the superclass, and item rows bind from the cursor.
        if (viewHolder.getItemViewType() != TYPE_FOOTER &&
                viewHolder.getItemViewType() != TYPE_HEADER) {
            // For example, with one header, adapter position 1 moves to cursor row 1, so row 0 is
            // skipped.
            if (!getCursor()
                    .moveToPosition(pos - mHeaders.size() + 1)) {
                throw new IllegalStateException(
                        "\u0421ouldn't move cursor to position " + (pos - mHeaders.size() + 1));
            }
            bindView(((CursorRecyclerViewAdapter.CursorViewHolder) viewHolder).layout, getCursor());
        } else {
            super.onBindViewHolder(viewHolder, pos);
        }
    }

    @Override
    public int getItemCount() {
        int superCount = super.getItemCount();
        // A nonzero count loses one for the hidden row, and zero stays zero.
        return superCount == 0 ? 0 : superCount - 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal adapter positions, so they follow the row, not the artist.
        return position;
    }

}
