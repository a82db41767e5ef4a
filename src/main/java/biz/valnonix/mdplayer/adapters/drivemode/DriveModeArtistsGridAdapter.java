/*
 * Binds drive-mode artist tiles. Each tile reads the artist column and shows a localized name when
 * the value equals the system unknown marker. It then asks the thumbnail cache for large artwork
 * for that artist's track list. The callback crops the bitmap into the tile, fades it in unless it
 * came from memory, and colours the label with the bitmap's vibrant palette colour. Artwork ids
 * from loads that did not come from memory are remembered per artist and passed along with later
 * requests.
 */
package biz.valnonix.mdplayer.adapters.drivemode;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import java.util.HashMap;

public class DriveModeArtistsGridAdapter extends DriveModeAbstractGridAdapter {

    private final String mUnknownId;
    private final String mUnknownArtist;
    /**
     * Maps an artist to the artwork id from a load that did not come from memory; a later bind of
     * the same artist passes it to getLargeArtwork.
     */
    private final HashMap<String, String> mLoadedArtworks = new HashMap<>();
    public DriveModeArtistsGridAdapter(Context context) {
        super(context);
        mUnknownId = context.getString(R.string.system_unknown);
        mUnknownArtist = context.getString(R.string.unknown_artist);
    }

    @Override
    public void bindView(View recycleView, final Cursor cursor) {
        final TextView label1 = recycleView.findViewById(R.id.label1);
        final ImageView image = recycleView.findViewById(R.id.cover_image);
        final int position = cursor.getPosition();

        final String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));

        // The view is tagged with the raw artist value, not the localized display name.
        recycleView.setTag(R.id.name, artist);
        final String displayName = mUnknownId.equals(artist) ? mUnknownArtist : artist;

        image.setImageResource(R.drawable.muslib_ic_nocover_big_drawable);
        image.setScaleType(ImageView.ScaleType.CENTER);

        SpannableString spannableName = new SpannableString(displayName);
        CustomFontSpanner.setFontSpan(spannableName, CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR);
        label1.setText(spannableName);

        final ThumbnailCacheManager cacheManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        // Hands the cache manager whatever task an earlier bind left in this recycled image's tag
        // before a new request is made.
        cacheManager.setTaskToImageView(image, (ThumbnailCacheManager.CacheArtworkTask) image.getTag(R.id.task));



        ThumbnailCacheManager.OnThumbnailCachedInMemory task = new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
            @Override
            public void onCacheComplete(Bitmap bitmap, String artworkId, boolean inMemory) {
                // Cursor rows 0, 3, 6 and so on fall back to the 60% colour; all other rows fall
                // back to the 50% colour.
                int defColor = (position % 3 == 0) ? mDefColor2 : mDefColor1;

                // A recycled bitmap is treated like a missing one, and the label gets the no-cover
                // colour.
                if (bitmap != null && !bitmap.isRecycled()) {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Bitmaps served from memory are shown at once; only other loads get the
                    // transition and are recorded.
                    if (inMemory) {
                        image.setImageBitmap(bitmap);
                    } else {
                        MiscUtils.startBitmapTransition(image, bitmap);
                        mLoadedArtworks.put(artist, artworkId);
                        recycleView.setTag(R.id.cover_id, artworkId);
                    }
                    // The palette is generated synchronously from the bitmap inside the callback.
                    Palette p = new Palette.Builder(bitmap).generate();
                    label1.setBackgroundColor(p.getVibrantColor(defColor));
                } else {
                    label1.setBackgroundColor(mNoCoverColor);
                }
            }
        };

        String loadedArtworkPath = mLoadedArtworks.get(artist);
        // The returned task is stored on the image so the next bind of this view can pass it to
        // setTaskToImageView.
        image.setTag(R.id.task, cacheManager.getLargeArtwork(TrackListsManager.getArtistTrackList(String.valueOf(artist)), loadedArtworkPath, task));

        recycleView.setVisibility(View.VISIBLE);
    }

}
