/*
 * Binds one list row per track in drive mode, showing either "artist - title" or the file name,
 * depending on a preference. That preference is read again on every swapCursor, so a change takes
 * effect with the next cursor. Each row asks the thumbnail cache for large artwork by track _id
 * and shows the bitmap when it arrives, with no palette tint and no remembered artwork ids.
 */
package biz.valnonix.mdplayer.adapters.drivemode;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

public class DriveModeTracksListAdapter extends CursorRecyclerViewAdapter {

    private final String mUnknownId;
    private final String mUnknownArtist;
    /**
     * Null until the first swapCursor; while it is null, or for any other option, bindView leaves
     * the label's existing text.
     */
    private MDPlayerPreferences.TrackDisplayOption mTrackDisplayOption;
    /**
     * A repeat limit of 0 is passed to the TextView for its marquee scrolling.
     */
    private static final int MARQUEE_REPEAT_LIMIT = 0;


    public DriveModeTracksListAdapter(Context context) {
        super(context,R.layout.list_item_library_track_drivemode);
        // Replaces the superclass inflater with one taken from the system service.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUnknownId = context.getString(R.string.system_unknown);
        mUnknownArtist = context.getString(R.string.unknown_artist);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        mTrackDisplayOption = MDPlayerPreferences.getTrackDisplayOption();
        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(View view, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        TextView textView = view.findViewById(R.id.label1);
        ImageView imageView = view.findViewById(R.id.cover_image);

        if (mTrackDisplayOption == MDPlayerPreferences.TrackDisplayOption.title) {
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            // An artist equal to the system unknown marker shows as the localized unknown-artist
            // label.
            String displayName = mUnknownId.equals(artist) ? mUnknownArtist : artist;
            
            // For example, artist "A" and title "B" produce "A - B".
            textView.setText(String.format("%s - %s", displayName, title));

        } else if (mTrackDisplayOption == MDPlayerPreferences.TrackDisplayOption.filename) {
            // Reads the "file_name" column, which the cursor must supply when this option is
            // active.
            textView.setText(MiscUtils.trimFilenameExtension(cursor.getString(cursor.getColumnIndex("file_name"))));
        }
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR, textView);
        textView.setMarqueeRepeatLimit(MARQUEE_REPEAT_LIMIT);

        // The placeholder stays in place if no usable bitmap arrives, because the callback has no
        // failure branch.
        imageView.setImageResource(R.drawable.muslib_ic_nocover_big_drawable);

        ThumbnailCacheManager.CacheArtworkTask task = (ThumbnailCacheManager.CacheArtworkTask) imageView.getTag(R.id.task);
        ThumbnailCacheManager cacheManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        // Passes the task left by this view's previous bind before the new request replaces it.
        cacheManager.setTaskToImageView(imageView, task);


        // Artwork is looked up by track _id alone, with no previously loaded artwork id.
        task = cacheManager.getLargeArtwork(id, new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
            @Override
            public void onCacheComplete(final Bitmap bitmap, String path, boolean inMemory) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    if (inMemory) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        // Loads that did not come from memory fade in; memory hits are shown at
                        // once.
                        MiscUtils.startBitmapTransition(imageView, bitmap);
                    }
                }
            }
        });

        // Stored so the next bind of this recycled view can hand the task to setTaskToImageView.
        imageView.setTag(R.id.task, task);
    }
}
