/*
 * Binds artist rows from a cursor into grid cells that show the artist name and a large cover
 * fetched through the thumbnail cache. Each bind passes the task already stored on the image view
 * to the cache manager, starts a new artwork request for the artist's track list and stores that
 * task back on the view. Loaded artwork ids are remembered per artist so later binds and
 * shared-element transitions can ask for the same artwork. When a cover arrives, the label
 * background takes a vibrant color from it.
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

public class ArtistsGridAdapter extends AbstractGridCursorAdapter implements Transitional {

    private final Map<String, String> mLoadedArtworks = new HashMap<>();
    private final String              mUnknownId;
    private final String              mUnknownArtist;
    private final SharedTransitionCallbacks callbacks;

    public ArtistsGridAdapter(Context context, SharedTransitionCallbacks callbacks) {
        super(context);
        mUnknownId = context.getString(R.string.system_unknown);
        mUnknownArtist = context.getString(R.string.unknown_artist);
        this.callbacks = callbacks;
    }

    /*** @Note have different items count in adapter and cursor*/
    @Override
    public String getTextToShowInBubble(int pos) {
        // Bubble text is read for the row one past the given position, matching the one-row offset
        // between adapter and cursor.
        return super.getTextToShowInBubble(pos + 1);
    }

    @Override
    public void bindView(View view, Cursor c) {
        final TextView label = view.findViewById(R.id.label);
        final ImageView coverImage = view.findViewById(R.id.cover_image);
        // Captured so the callback can pick the fallback background color for this row.
        final int position = c.getPosition();

        final String artist = c.getString(c.getColumnIndex("artist"));
        view.setTag(R.id.name, artist);


        String displayName = artist;
        String unknownArtistId = mUnknownId;

        // Rows whose artist equals the system unknown marker get the localized unknown-artist
        // label.
        if (unknownArtistId.equals(artist)) {
            displayName = mUnknownArtist;
        }

        // The placeholder and CENTER scale are set first, so a recycled cell never shows the
        // previous artist's cover while loading.
        coverImage.setImageResource(R.drawable.muslib_ic_nocover_big_drawable);
        coverImage.setScaleType(ImageView.ScaleType.CENTER);
        setTypeface(label, displayName);

        ThumbnailCacheManager cacheManager =
                MDPlayerApplication.getInstance().getThumbnailCacheManager();
        ThumbnailCacheManager.CacheArtworkTask task =
                (ThumbnailCacheManager.CacheArtworkTask) coverImage.getTag(R.id.task);

        cacheManager.setTaskToImageView(coverImage, task);

        ThumbnailCacheManager.OnThumbnailCachedInMemory gridListener = new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
            @Override
            public void onCacheComplete(Bitmap bitmap, String artworkId, boolean immediate) {

                // The fallback color alternates by cursor row: rows 0, 3 and 6 get mDefColor2 and
                // the rest get mDefColor1, and a vibrant swatch from the cover overrides it.
                int backgroundColor = position % 3 == 0 ? mDefColor2 : mDefColor1;
                if (bitmap != null && !bitmap.isRecycled()) {
                    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Immediate results are set at once, and later ones fade in through a
                    // transition.
                    if (immediate) {
                        coverImage.setImageBitmap(bitmap);
                    } else {
                        MiscUtils.startBitmapTransition(coverImage, bitmap);
                    }

                    mLoadedArtworks.put(artist, artworkId);
                    view.setTag(R.id.cover_id, artworkId);

                    Palette palette = new Palette.Builder(bitmap).generate();
                    backgroundColor = palette.getVibrantColor(backgroundColor);
                } else {
                    // Without a usable bitmap the label gets the no-cover color.
                    backgroundColor = mNoCoverColor;
                }
                label.setBackgroundColor(backgroundColor);
            }
        };

        String artworkId = mLoadedArtworks.get(artist);
        // setTransition may replace the remembered artwork id, and the cache request uses its
        // result.
        artworkId = setTransition(artworkId, artist, callbacks, coverImage, view);
        task = cacheManager.getLargeArtwork(TrackListsManager.getArtistTrackList(String.valueOf(artist)),
                artworkId, gridListener);

        coverImage.setTag(R.id.task, task);
        view.setVisibility(View.VISIBLE);
    }
}
