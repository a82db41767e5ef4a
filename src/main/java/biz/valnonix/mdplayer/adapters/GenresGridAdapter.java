/*
 * Binds genre rows from a cursor into grid cells that show the genre name and a large cover drawn
 * from that genre's tracks. Each bind first passes the task stored on the recycled ImageView to
 * ThumbnailCacheManager.setTaskToImageView. It then requests artwork under a key from
 * setTransition and colors the label from the artwork's palette when the callback arrives.
 * mLoadedArtworks links genres to loaded artwork ids across binds so that setTransition can reuse
 * them.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.SharedTransitionCallbacks;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import java.util.HashMap;
import java.util.Map;

public class GenresGridAdapter extends AbstractGridCursorAdapter implements Transitional {

    /**
     * Maps each genre to the id of the last cover loaded for it; this id is passed back into
     * setTransition on later binds.
     */
    private final Map<String, String> mLoadedArtworks = new HashMap<>();
    private final String              mUnknownId;
    private final String              mUnknownGenre;
    private final SharedTransitionCallbacks mCallbacks;

    public GenresGridAdapter(Context context,SharedTransitionCallbacks callbacks) {
        super(context);
        mUnknownId = context.getString(R.string.system_unknown);
        mUnknownGenre = context.getString(R.string.unknown_genre);
        mCallbacks = callbacks;
    }

    @Override
    public String getTextToShowInBubble(int position) {
        // Shifts the lookup by one, so position 0 asks the base adapter for the text of position
        // 1.
        return super.getTextToShowInBubble(position + 1);
    }

    @Override
    public void bindView(final View recycleView, Cursor cursor) {
        final TextView label = recycleView.findViewById(R.id.label);
        final ImageView coverImage = recycleView.findViewById(R.id.cover_image);
        final int position = cursor.getPosition();

        final String genre = cursor.getString(cursor.getColumnIndex("genre"));

        recycleView.setTag(R.id.name, genre);
        // Only the displayed text is replaced by the localized unknown label; the raw genre stays
        // in the tag, the artwork map and the track list query.
        String genreToShow = mUnknownId.equals(genre) ? mUnknownGenre : genre;

        // Placeholder shown centered until the callback replaces it, so a recycled cell does not
        // keep the previous genre's cover while loading.
        coverImage.setImageResource(R.drawable.muslib_ic_nocover_big_drawable);
        coverImage.setScaleType(ImageView.ScaleType.CENTER);

        setTypeface(label, genreToShow);

        final ThumbnailCacheManager thumbnailCacheManager = MDPlayerApplication.getInstance()
                .getThumbnailCacheManager();

        thumbnailCacheManager.setTaskToImageView(coverImage, (ThumbnailCacheManager.CacheArtworkTask) coverImage
                .getTag(R.id.task));

        ThumbnailCacheManager.OnThumbnailCachedInMemory cacheListener =
                new ThumbnailCacheManager.OnThumbnailCachedInMemory() {

                    @Override
                    public void onCacheComplete(Bitmap bitmap, String id, boolean immediate) {
                        // Fallback tint for the palette: positions 0, 3 and 6 get mDefColor2, and
                        // the rest get mDefColor1.
                        int defaultColor = position % 3 == 0 ? mDefColor2: mDefColor1;

                        if (bitmap != null && !bitmap.isRecycled()) {
                            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            // When immediate is true the bitmap is set directly; otherwise
                            // startBitmapTransition shows it.
                            if (immediate) {
                                coverImage.setImageBitmap(bitmap);
                            } else {
                                MiscUtils.startBitmapTransition(coverImage, bitmap);
                            }

                            mLoadedArtworks.put(genre, id);
                            recycleView.setTag(R.id.cover_id, id);

                            // The palette is generated synchronously inside the callback, and
                            // getVibrantColor returns defaultColor when there is no vibrant
                            // swatch.
                            Palette palette = new Palette.Builder(bitmap).generate();

                            label.setBackgroundColor(palette.getVibrantColor(defaultColor));
                        } else {
                            label.setBackgroundColor(mNoCoverColor);
                        }
                    }
                };

        String key = setTransition(mLoadedArtworks.get(genre), genre, mCallbacks, coverImage, recycleView);

        // Stores the returned task on the view so the next bind of this recycled view can pass it
        // to setTaskToImageView.
        coverImage.setTag(R.id.task,
                thumbnailCacheManager.getLargeArtwork(TrackListsManager.getGenreTrackList(String
                        .valueOf(genre)), key, cacheListener));
        recycleView.setVisibility(View.VISIBLE);
    }
}
