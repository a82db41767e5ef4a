/*
 * Base list adapter that adds a row click listener, check-box state and cover art loading to the
 * cursor list adapter. Its own bindView only attaches the click listener. Subclasses call
 * setCheckBox and setCoverImage while binding a row. A cover starts as a placeholder and is
 * replaced when the ThumbnailCacheManager callback delivers a bitmap. Titles whose artwork did not
 * come from memory are recorded with their local cover name, so the next bind of the same title
 * passes that name back to the cache manager.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.views.CustomCheckBox;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractCheckableListAdapter extends AbstractListCursorAdapter {

    /**
     * Checked rows dim their cover to 20% opacity; unchecked rows restore it to full opacity.
     */
    private static final float CHECKED_ITEM_ALPHA = 0.2f;
    private static final float UNCHECKED_ITEM_ALPHA = 1.0f;

    @Nullable
    private View.OnClickListener mOnClickListener;

    /**
     * Maps a title to the local cover name from a load that was not served from memory; rows with
     * the same title share an entry.
     */
    private final Map<String, String> mLoadedArtworks = new HashMap<>();
    protected final String mUnknownId;

    AbstractCheckableListAdapter(Context context, int itemLayoutId) {
        super(context, itemLayoutId);
        mUnknownId = context.getString(R.string.system_unknown);
    }

    @Override
    public void bindView(@NonNull View itemView, Cursor cursor) {
        // Every bound row gets the same listener; if it is null, any listener left on a recycled
        // row is removed.
        itemView.setOnClickListener(mOnClickListener);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    void setCheckBox(@NonNull View view, int position, ImageView coverImage) {
        CustomCheckBox checkBox = view.findViewById(R.id.check);
        // The box is made non-clickable so taps reach the row's click listener; its checked state
        // comes only from isItemPositionChecked.
        checkBox.setClickable(false);

        if (isItemPositionChecked(position)) {
            checkBox.setChecked(true);
            coverImage.setAlpha(CHECKED_ITEM_ALPHA);
        } else {
            checkBox.setChecked(false);
            coverImage.setAlpha(UNCHECKED_ITEM_ALPHA);
        }
    }

    void setCoverImage(final String title, final ImageView coverImage, TrackList tracks) {
        // The placeholder is reset first because a recycled view may still show the previous row's
        // cover.
        coverImage.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);
        coverImage.setScaleType(ImageView.ScaleType.CENTER);

        // set completed thumbnail from cache
        ThumbnailCacheManager thumbnailCacheManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        // The task tagged on this view by its previous bind, or null on the first bind, is handed
        // back to the cache manager before a new one is requested.
        thumbnailCacheManager.setTaskToImageView(coverImage, (ThumbnailCacheManager.CacheArtworkTask) coverImage.getTag(R.id.task));

        // render thumbnails from cache
        final ThumbnailCacheManager.OnThumbnailCachedInMemory listener = new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
            @Override
            public void onCacheComplete(final Bitmap result, final String localCoverName, final boolean isInMemory) {
                // A null or recycled bitmap leaves the placeholder in place. A bitmap from memory
                // is shown at once; any other result is faded in and its cover name remembered
                // under the title.
                if (result != null && !result.isRecycled()) {
                    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (isInMemory) {
                        coverImage.setImageBitmap(result);
                    } else {
                        MiscUtils.startBitmapTransition(coverImage, result);
                        mLoadedArtworks.put(title, localCoverName);
                    }
                }
            }
        };

        // set cached thumbnail
        coverImage.setTag(R.id.task, thumbnailCacheManager.getLargeArtwork(tracks, mLoadedArtworks.get(title), listener));
    }

}
