/*
 * Binds track rows from a media cursor into checkable list items. Each row shows the formatted
 * duration, then either the title over the artist or the filename without its extension. It also
 * highlights the first search match and fetches a cover thumbnail from the application-wide
 * thumbnail cache. The display choice is re-read from preferences each time a cursor is swapped
 * in, and bindView applies it to every row bound after that.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

public class CheckableTracksListAdapter extends AbstractCheckableListAdapter {

    private final String mUnknownArtist;

    public CheckableTracksListAdapter(Context context) {
        super(context, R.layout.list_item_library_track_checkable);
        mUnknownArtist = context.getString(R.string.unknown_artist);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Read before delegating so the rows bound for the new cursor use the current preference;
        // a preference change made later is not seen until the next swap.
        mTrackDisplayOption = MDPlayerPreferences.getTrackDisplayOption();
        return super.swapCursor(cursor);
    }

    @Override
    public void bindView(View view, Cursor cursor) {
        super.bindView(view, cursor);
        // The row id keys the artwork lookup further down.
        long trackId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

        String trackTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
        String filename = cursor.getString(cursor.getColumnIndex("file_name"));
        String artistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        final int position = cursor.getPosition();
        long duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));


        final TextView firstLineTextView = view.findViewById(R.id.label1);
        final TextView secondLineTextView = view.findViewById(R.id.label2);
        final ImageView coverImageView = view.findViewById(R.id.cover_image);
        TextView durationTextView = view.findViewById(R.id.text_length_time);

        SpannableString durationSpan = new SpannableString(MiscUtils.stringForTime(duration));
        CustomFontSpanner.setFontSpan(durationSpan, CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT);
        durationTextView.setText(durationSpan);

        // Rows whose artist equals the inherited unknown marker show the localized unknown-artist
        // text instead.
        if (mUnknownId.equals(artistName)) {
            artistName = mUnknownArtist;
        }
        SpannableString artistNameSpan = new SpannableString(artistName);

        CustomFontSpanner.setFontSpan(artistNameSpan, CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT);

        // Title mode fills both lines. Filename mode puts the extension-trimmed filename on the
        // first line and takes the second line out of the layout with GONE.
        if (mTrackDisplayOption == MDPlayerPreferences.TrackDisplayOption.title) {

            SpannableString trackTitleSpan = new SpannableString(trackTitle);

            CustomFontSpanner.setFontSpan(trackTitleSpan, CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR);

            firstLineTextView.setText(trackTitleSpan);
            secondLineTextView.setText(artistNameSpan);
            secondLineTextView.setVisibility(View.VISIBLE);
        } else if (mTrackDisplayOption == MDPlayerPreferences.TrackDisplayOption.filename) {
            firstLineTextView.setText(MiscUtils.trimFilenameExtension(filename));
            CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, firstLineTextView);
            secondLineTextView.setVisibility(View.GONE);
        }

        // Runs only after the first line has its final text, since the highlight is computed from
        // whatever the view currently shows.
        checkMatchText(firstLineTextView);

        // Reset to the placeholder first so a recycled view never shows the previous row's cover
        // while the new one loads.
        coverImageView.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);
        coverImageView.setScaleType(ImageView.ScaleType.CENTER);
        ThumbnailCacheManager cacheManager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        // The task left in this view's tag by its previous binding is passed back to the cache
        // manager before a new request replaces it.
        cacheManager.setTaskToImageView(coverImageView, (ThumbnailCacheManager.CacheArtworkTask) coverImageView.getTag(R.id.task));
        // The returned task is stored in the same tag, so the next binding of this view can hand
        // it over in turn.
        coverImageView.setTag(R.id.task, cacheManager.getLargeArtwork(trackId, new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
            @Override
            public void onCacheComplete(final Bitmap thumbnail, String path, boolean immediate) {
                // Immediate results are set at once and later ones fade in through a transition. A
                // null or recycled bitmap leaves the placeholder centred.
                if (thumbnail != null && !thumbnail.isRecycled()) {
                    if (immediate) {
                        coverImageView.setImageBitmap(thumbnail);
                    } else {
                        MiscUtils.startBitmapTransition(coverImageView, thumbnail);
                    }
                    coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    coverImageView.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
        }));

        setCheckBox(view, position, coverImageView);
    }
}
