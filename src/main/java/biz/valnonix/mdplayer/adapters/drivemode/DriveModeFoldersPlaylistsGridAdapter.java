/*
 * Binds drive-mode tiles for folders and custom playlists from a cursor with _id, type and name
 * columns. The type value indexes TrackList.Type and chooses the icon shown left of the name,
 * while artwork comes from the thumbnail cache for the track list looked up by _id. The cache
 * callback crops or fades in the bitmap and tints the label from its palette, and artwork ids from
 * loads that did not come from memory are kept per _id for later requests. The adapter keeps its
 * own copies of the label colours instead of inheriting them from the grid base class.
 */
package biz.valnonix.mdplayer.adapters.drivemode;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.AbstractListCursorAdapter;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

public class DriveModeFoldersPlaylistsGridAdapter extends AbstractListCursorAdapter {


    private final int mDefColor1;
    private final int mDefColor2;
    private final int mNoCoverColor;
    /**
     * Maps _id to the artwork id from a load that did not come from memory; get returns null for
     * ids not loaded yet.
     */
    private final LongSparseArray<String> mLoadedArtworks = new LongSparseArray<>();

    public DriveModeFoldersPlaylistsGridAdapter(Context context) {
        super(context, R.layout.grid_item_library_drivemode);
        mDefColor1 = ContextCompat.getColor(context, R.color.black_transparent_50);
        mDefColor2 = ContextCompat.getColor(context, R.color.black_transparent_60);
        mNoCoverColor = ContextCompat.getColor(context, R.color.no_cover_label_background);
    }

    @Override
    public void bindView(View recycleView, final Cursor cursor) {
        final int position = cursor.getPosition();
        // _id is read as an int and widened to long for the map key and the track list lookup.
        final long id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
        // Must be a valid ordinal of TrackList.Type, because it indexes values() directly.
        final int type = cursor.getInt(cursor.getColumnIndex("type"));
        final String folderNameWithPath = cursor.getString(cursor.getColumnIndex("name"));
        final TextView name = recycleView.findViewById(R.id.label1);

        SpannableString spannableName = new SpannableString(folderNameWithPath);
        CustomFontSpanner.setFontSpan(spannableName, CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR);
        name.setText(spannableName);

        // Clears any colour a recycled tile's label kept from its previous item until the callback
        // sets a new one.
        name.setBackgroundResource(0);

        final ImageView image = recycleView.findViewById(R.id.cover_image);
        // Both branches set the same placeholder and differ only in the icon; every type other
        // than FOLDER, CUSTOM included, gets the playlist icon.
        switch (TrackList.Type.values()[type]) {
            case FOLDER:
                name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.drive_ic_file,0,0,0);
                image.setImageResource(R.drawable.muslib_ic_nocover_big_drawable);
                break;
            case CUSTOM:
            default:
                name.setCompoundDrawablesWithIntrinsicBounds(R.drawable.drive_ic_plst,0,0,0);
                image.setImageResource(R.drawable.muslib_ic_nocover_big_drawable);
                break;
        }

        ThumbnailCacheManager cacheManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        cacheManager.setTaskToImageView(image, (ThumbnailCacheManager.CacheArtworkTask) image.getTag(R.id.task));

        ThumbnailCacheManager.OnThumbnailCachedInMemory task = new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
            @Override
            public void onCacheComplete(Bitmap bitmap, String artworkId, boolean inMemory) {
                // Cursor rows 0, 3, 6 and so on fall back to the 60% colour; all other rows fall
                // back to the 50% colour.
                int defColor = (position % 3 == 0) ? mDefColor2 : mDefColor1;

                if (bitmap != null && !bitmap.isRecycled()) {
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Bitmaps served from memory are shown directly; other loads fade in and have
                    // their artwork id recorded under _id.
                    if (inMemory) {
                        image.setImageBitmap(bitmap);
                    } else {
                        MiscUtils.startBitmapTransition(image, bitmap);
                        mLoadedArtworks.put(id, artworkId);
                    }
                    Palette p = new Palette.Builder(bitmap).generate();
                    name.setBackgroundColor(p.getVibrantColor(defColor));

                } else {
                    // bindView itself never resets the scale type, so the failure path sets CENTER
                    // and the success path sets CENTER_CROP.
                    image.setScaleType(ImageView.ScaleType.CENTER);
                    name.setBackgroundColor(mNoCoverColor);
                }
            }
        };

        String loadedArtworkPath = mLoadedArtworks.get(id);
        // The returned task is kept in the image's tag and handed back to setTaskToImageView on
        // the next bind of this view.
        image.setTag(R.id.task, cacheManager.getLargeArtwork(TrackListsManager.getTrackListFromTable(id), loadedArtworkPath, task));
    }
}
