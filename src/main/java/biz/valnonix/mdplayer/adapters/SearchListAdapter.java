/*
 * Binds mixed search results from one cursor and decides per row what kind of item it is from the
 * columns the cursor carries. A query column marks a search-history entry, artist or genre alone
 * marks an artist or genre, name plus type marks a folder or playlist, and anything else is a
 * track. Each row gets a type icon, a label and an artwork image loaded asynchronously through the
 * thumbnail cache, and any earlier load on the recycled view is cancelled first. When a search
 * pattern is set, the first match in the label is coloured and the rest of the label gets a font
 * span.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.BaseColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import java.util.regex.Matcher;

public class SearchListAdapter extends AbstractListCursorAdapter {

    public SearchListAdapter(Context context) {
        super(context);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Reads the title/filename display choice on every new cursor, so a preference change
        // applies from the next swap.
        mTrackDisplayOption = MDPlayerPreferences.getTrackDisplayOption();
        return super.swapCursor(cursor);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the result set changes.
        return position;
    }

    @Override
    public void bindView(View view, Cursor cursor) {
        int titleIndex = cursor.getColumnIndex("title");
        int fileNameIndex = cursor.getColumnIndex("file_name");
        int artistIndex = cursor.getColumnIndex("artist");
        int genreIndex = cursor.getColumnIndex("genre");
        int nameIndex = cursor.getColumnIndex("name");
        int typeIndex = cursor.getColumnIndex("type");
        int queryIndex = cursor.getColumnIndex("query");

        TextView label1 = view.findViewById(R.id.label1);
        ImageView typeImage = view.findViewById(R.id.type_image);
        ImageView type2Image = view.findViewById(R.id.type2_image);
        // Folder rows load artwork for the whole track list, other rows without a query column
        // load by the row's _ID, and history rows pass -1 with a null list.
        if (typeIndex != -1 && cursor.getInt(typeIndex) ==  TrackList.Type.FOLDER.ordinal()) {
            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            setImage(type2Image, TrackListsManager.getTrackListFromTable(id));
        } else if (queryIndex == -1){
            long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            setImage(type2Image, id, null);
        } else {
            setImage(type2Image, -1, null);
        }

        if (queryIndex != -1) {
            label1.setText(cursor.getString(queryIndex));
            typeImage.setImageResource(R.drawable.btn_list_history);
        } else if (titleIndex == -1 && artistIndex != -1 && genreIndex == -1) {
            label1.setText(cursor.getString(artistIndex));
            typeImage.setImageResource(R.drawable.btn_list_artist);
        } else if (titleIndex == -1 && genreIndex != -1 && artistIndex == -1) {
            label1.setText(cursor.getString(genreIndex));
            typeImage.setImageResource(R.drawable.btn_list_genre);
        } else if (nameIndex != -1 && typeIndex != -1) {
            int typeVal = cursor.getInt(typeIndex);
            label1.setText(cursor.getString(nameIndex));
            switch (TrackList.Type.values()[typeVal]) {
                case FOLDER:
                    typeImage.setImageResource(R.drawable.btn_list_folder);
                    break;
                default:
                    typeImage.setImageResource(R.drawable.btn_list_playlist);
            }
        } else {
            // Track rows read both title and file_name, then show one of them as the display
            // option chosen in swapCursor says, with the file name's extension trimmed.
            String title = cursor.getString(titleIndex);
            String fileName = cursor.getString(fileNameIndex);
            if (mTrackDisplayOption ==  MDPlayerPreferences.TrackDisplayOption.title) {
                label1.setText(title);
            } else if (mTrackDisplayOption == MDPlayerPreferences.TrackDisplayOption.filename) {
                label1.setText(MiscUtils.trimFilenameExtension(fileName));
            }
            typeImage.setImageResource(R.drawable.btn_list_track);
        }

        // Without a search pattern the whole label uses the light typeface.
        if (mSearchPattern != null) {
            initTextViewWithSpannableText(label1);
        } else {
            CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, label1);
        }
    }

    /**
     * Only the first match is highlighted: the text before and after it gets the custom font span,
     * and the match itself gets only the highlight colour. For example, the label "Blue Sky" with
     * a pattern matching "Sky" colours 5..8 and fonts 0..5. Empty labels are left as they are, and
     * labels with no match get the light typeface.
     */
    private void initTextViewWithSpannableText(TextView textView) {
        CharSequence value = textView.getText();
        if (!TextUtils.isEmpty(value)) {
            Matcher matcher = mSearchPattern.matcher(value);
            if (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                SpannableString spannable = new SpannableString(value);
                CustomFontSpanner.setFontSpan(spannable, 0, matcher.start());
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(mSearchHighColor);
                spannable.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                CustomFontSpanner.setFontSpan(spannable, end, spannable.length());
                textView.setText(spannable, TextView.BufferType.SPANNABLE);
            } else {
                CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, textView);
            }
        }
    }

    /**
     * Shows the placeholder first and cancels any load still tied to this view before starting a
     * new one; a non-null list is loaded in preference to the id.
     */
    private void setImage(final ImageView imageView, long id, TrackList list) {
        imageView.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);
        imageView.setScaleType(ScaleType.CENTER);

        ThumbnailCacheManager.CacheArtworkTask currentTask =
                (ThumbnailCacheManager.CacheArtworkTask) imageView.getTag(R.id.task);
        if (currentTask != null) {
            currentTask.cancel(true);
            imageView.setTag(R.id.task, null);
        }

        ThumbnailCacheManager.OnThumbnailCachedInMemory callback = new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
            @Override
            public void onCacheComplete(Bitmap bitmap, String hashKey, boolean cachedInMemory) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Real artwork is cropped to fill the view, while the placeholder stays
                    // centred.
                    imageView.setScaleType(ScaleType.CENTER_CROP);
                    if (cachedInMemory) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        MiscUtils.startBitmapTransition(imageView, bitmap);
                    }
                }
            }
        };

        ThumbnailCacheManager manager = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        if (list == null) {
            currentTask = manager.getLargeArtwork(id, callback);
        } else {
            currentTask = manager.getLargeArtwork(list, null, callback);
        }
        // Stored so that the next bind of this view can cancel it.
        imageView.setTag(R.id.task, currentTask);
    }

    /**
     * Loads by track list only; the id of -1 is ignored because the list is non-null.
     */
    private void setImage(final ImageView imageView, TrackList list) {
        setImage(imageView, -1, list);
    }
}
