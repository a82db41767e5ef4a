/*
 * Binds track rows from a cursor: the duration, the title and artist (or the trimmed file name),
 * cover artwork loaded through the thumbnail cache, and a checked state for edit mode. Checked
 * rows live in a map from adapter position to the track's id, file path and playlist order.
 * checkItem fills that map by reading the row from the cursor and restoring the cursor position
 * afterwards. Each check change notifies the optional listener and redraws the row, and turning
 * edit mode on or off clears the map. A search filter highlights the first match in the title
 * line.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.views.CheckableFrameLayout;
import biz.valnonix.mdplayer.ui.views.CustomCheckBox;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracksListAdapter extends CursorRecyclerViewAdapter {

    private static final float ALPHA_TRANSLUCENT = .2f;
    private static final float ALPHA_OPAQUE = 1.f;
    /**
     * mUnknownId is the stored marker for an unknown artist; mUnknownArtist is the text shown in
     * its place.
     */
    private final String mUnknownId, mUnknownArtist;
    /**
     * Checked rows keyed by adapter position; swapCursor leaves it untouched, and getChecked hands
     * out this same map.
     */
    private final HashMap<Integer, TrackCheckData> mChecked = new HashMap<>();
    private boolean mIsEditEnabled;
    private OnEditItemCheckListener mOnEditItemCheckListener;
    private MDPlayerPreferences.TrackDisplayOption mTrackDisplayOption;
    private Pattern mSearchPattern;

    public TracksListAdapter(Context context) {
        super(context, R.layout.list_item_library_track);
        mUnknownId = context.getString(R.string.system_unknown);
        mUnknownArtist = context.getString(R.string.unknown_artist);
        setHasStableIds(false);
    }

    public TracksListAdapter(Context context, int layout) {
        this(context);
        // Replaces the layout that the first constructor passed to the base class.
        mLayout = layout;
        setHasStableIds(false);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Reads the title/filename display choice on every new cursor; the title line cannot be
        // bound before this has run once.
        mTrackDisplayOption = MDPlayerPreferences.getTrackDisplayOption();
        return super.swapCursor(cursor);
    }

    @Override
    public void bindView(View view, Cursor cursor) {
        // The first three steps each return early when their columns or views are missing, so
        // cursors lacking some columns still bind.
        updateTimeView(view, cursor);
        updateTitleArtistView(view, cursor);
        updateCoverImageView(view, cursor);
        updateCheckedStateView(view, cursor);
    }

    public void setSearchFilter(String searchString) {
        if (!TextUtils.isEmpty(searchString))  {
            // Pattern.quote makes the text match literally, so characters such as '.' or '(' are
            // not treated as regex syntax, and case is ignored; null or empty text clears the
            // filter.
            mSearchPattern = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
        } else {
            mSearchPattern = null;
        }
    }

    public void setEditEnabled(boolean enabled) {
        mIsEditEnabled = enabled;
        // Any mode change drops the current selection and redraws every row.
        setChoiceMode(mIsEditEnabled ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        mChecked.clear();
        notifyDataSetChanged();
    }

    /**
     * Example: with 4 rows all checked, doCheck is false and every row ends unchecked; otherwise
     * every row ends checked. The listener fires once per row from checkItem and once more at the
     * end.
     */
    public void toggleCheckAll() {
        boolean doCheck = !isAllChecked(); // Determine before mChecked gets cleared!
        mChecked.clear();
        for (int i = 0; i < getItemCount(); i++) {
            checkItem(i, doCheck);
        }
        notifyDataSetChanged();
        onCheck();
    }

    public void checkItem(int position, boolean doCheck) {
        if (doCheck) {
            Cursor cursor = getCursor();
            // The cursor is shared with binding, so its position is saved and restored around the
            // read.
            final int initialPosition = cursor.getPosition();
            cursor.moveToPosition(position);
            long trackId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
            // TODO: Handle the cursor.getColumnIndex returning -1
            String folderPath = cursor.getString(cursor.getColumnIndex("file_folder_path"));
            String fileName = cursor.getString(cursor.getColumnIndex("file_name"));
            // Joins the folder and the file name into the path stored in TrackCheckData.fileName.
            String filePath = new File(folderPath, fileName).getPath();
            int orderInPlaylistColumnIndex = cursor.getColumnIndex("order_in_playlist");
            // Cursors without an order_in_playlist column store -1.
            int orderInPlaylist = orderInPlaylistColumnIndex >= 0 ? cursor.getInt(orderInPlaylistColumnIndex) : -1;
            cursor.moveToPosition(initialPosition);
            mChecked.put(position, new TrackCheckData(trackId, filePath, orderInPlaylist));
        } else {
            // Unchecking a position that is not in the map changes nothing, but the listener and
            // redraw still run.
            mChecked.remove(position);
        }
        onCheck();
        notifyItemChanged(position);
    }

    public HashMap<Integer, TrackCheckData> getChecked() {
        // Returns the live map, not a copy; changes made through it alter the selection but
        // trigger no redraw.
        return mChecked;
    }

    public void setChecked(HashMap<Integer, TrackCheckData> checked) {
        // Copies the given entries; null just clears the selection.
        mChecked.clear();
        if (checked != null) {
            mChecked.putAll(checked);
        }
        notifyDataSetChanged();
    }

    public boolean isAllChecked() {
        // False for an empty selection, even when the list has no rows.
        return mChecked.size() != 0 && mChecked.size() == getItemCount();
    }

    public void setOnEditItemCheckListener(OnEditItemCheckListener listener) {
        mOnEditItemCheckListener = listener;
    }

    /**
     * Colours only the first match in the current text; in filename mode the text before and after
     * the match also gets the custom font span. With empty text or no match, the view is left as
     * it was set.
     */
    private void initTextViewWithSpannableText(TextView textView) {
        CharSequence value = textView.getText();
        if (!TextUtils.isEmpty(value)) {
            Matcher matcher = mSearchPattern.matcher(value);
            if (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                SpannableString spannable = new SpannableString(value);
                ForegroundColorSpan spannableColor = new ForegroundColorSpan(mSearchHighColor);
                spannable.setSpan(spannableColor, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (mTrackDisplayOption == MDPlayerPreferences.TrackDisplayOption.filename) {
                    CustomFontSpanner.setFontSpan(spannable, 0, matcher.start());
                    CustomFontSpanner.setFontSpan(spannable, end, spannable.length());
                }
                textView.setText(spannable, TextView.BufferType.SPANNABLE);
            }
        }
    }

    private void onCheck() {
        if (mOnEditItemCheckListener != null) {
            mOnEditItemCheckListener.onCheck();
        }
    }

    private void updateTimeView(View view, Cursor cursor) {
        int lengthColumnId = cursor.getColumnIndex("duration");
        // Without a duration column the time view keeps whatever it showed.
        if (lengthColumnId == -1) {
            return;
        }

        // Read as an int and widened to long before formatting.
        long duration = cursor.getInt(lengthColumnId);
        updateTimeView(view, duration);
    }

    private void updateTimeView(View view, long duration) {
        if (view == null) {
            return;
        }

        TextView timeView = view.findViewById(R.id.text_length_time);
        if (timeView == null) {
            return;
        }

        timeView.setText(MiscUtils.stringForTime(duration));
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT,
                timeView);
    }

    private void updateTitleArtistView(View view, Cursor cursor) {
        int titleId = cursor.getColumnIndex("title");
        int artistId = cursor.getColumnIndex("artist");
        int fileNameId = cursor.getColumnIndex("file_name");

        // All three columns are needed; if any is missing, the labels are left untouched.
        if (titleId == -1 || artistId == -1 || fileNameId == -1) {
            return;
        }

        String title = cursor.getString(titleId);
        String artist = cursor.getString(artistId);
        String fileName = cursor.getString(fileNameId);

        updateTitleArtistView(view, title, artist, fileName);
    }

    private void updateTitleArtistView(View view, String title, String artist, String fileName) {
        if (view == null) {
            return;
        }

        TextView titleView = view.findViewById(R.id.label1);
        TextView artistView = view.findViewById(R.id.label2);

        if (titleView == null || artistView == null) {
            return;
        }

        // The labels are filled only for the two options handled below.
        switch (mTrackDisplayOption) {
            case title:
                updateTitleMode(titleView, artistView, title, artist);
                break;
            case filename:
                updateFileNameMode(titleView, artistView, fileName);
                break;
        }

        // A limit of 0 keeps the marquee from repeating.
        titleView.setMarqueeRepeatLimit(0);
        artistView.setMarqueeRepeatLimit(0);

        if (mSearchPattern != null) {
            initTextViewWithSpannableText(titleView);
        }
    }

    private void updateTitleMode(TextView titleView, TextView artistView, String title, String artist) {
        titleView.setText(title);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR,
                titleView);

        // The stored unknown marker is replaced with the localised unknown-artist text.
        String caption = mUnknownId.equals(artist) ? mUnknownArtist : artist;
        // Made visible again because filename mode hides it and views are recycled.
        artistView.setVisibility(View.VISIBLE);
        artistView.setText(caption);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT,
                artistView);
    }

    private void updateFileNameMode(TextView titleView, TextView artistView, String fileName) {
        titleView.setText(MiscUtils.trimFilenameExtension(fileName));
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT,
                titleView);

        // In this mode the file name is the only line shown.
        artistView.setVisibility(View.GONE);
    }

    private void updateCoverImageView(View view, Cursor cursor) {
        int idColumn = cursor.getColumnIndex(BaseColumns._ID);
        if (idColumn == -1) {
            return;
        }

        long id = cursor.getLong(idColumn);
        updateCoverImageView(view, id);
    }

    private void updateCoverImageView(View view, long id) {
        if (view == null) {
            return;
        }

        final ImageView coverImage = view.findViewById(R.id.cover_image);
        if (coverImage == null) {
            return;
        }

        // Reset to the placeholder so a recycled view does not keep another track's cover while
        // loading.
        coverImage.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);
        coverImage.setScaleType(ImageView.ScaleType.CENTER);

        ThumbnailCacheManager.CacheArtworkTask currentTask =
                (ThumbnailCacheManager.CacheArtworkTask) coverImage.getTag(R.id.task);
        // Cancels the load started for the row this view showed before.
        if (currentTask != null) {
            currentTask.cancel(true);
            coverImage.setTag(R.id.task, null);
        }

        MDPlayerApplication application = MDPlayerApplication.getInstance();
        ThumbnailCacheManager manager = application.getThumbnailCacheManager();

        currentTask = manager.getLargeArtwork(id, new CacheCompleteListener(coverImage));
        coverImage.setTag(R.id.task, currentTask);
    }

    private void updateCheckedStateView(View view, Cursor cursor) {
        int position = cursor.getPosition();
        // The cursor position is the key, matching the position checkItem stored; a check shows
        // only while edit mode is on.
        boolean isChecked = mChecked.keySet().contains(position);
        updateCheckedStateView(view, mIsEditEnabled && isChecked);
    }

    private void updateCheckedStateView(View view, boolean checked) {
        if (view == null) {
            return;
        }

        CustomCheckBox checkBox = view.findViewById(R.id.check);
        // Not clickable, so taps reach the row instead of toggling the box directly.
        checkBox.setClickable(false);
        checkBox.setChecked(checked);

        ImageView coverImage = view.findViewById(R.id.cover_image);
        // Checked rows dim their cover to 20% opacity.
        coverImage.setAlpha(checked ? ALPHA_TRANSLUCENT : ALPHA_OPAQUE);

        if (view instanceof CheckableFrameLayout) {
            CheckableFrameLayout checkableFrameLayout = (CheckableFrameLayout) view;
            checkableFrameLayout.setChecked(checked);
        }
    }

    /**
     * Static and holding only the image view, so it keeps no reference to the adapter.
     */
    private static class CacheCompleteListener implements ThumbnailCacheManager.OnThumbnailCachedInMemory {

        private final ImageView mIvCover;

        public CacheCompleteListener(ImageView ivCover) {
            mIvCover = ivCover;
        }

        @Override
        public void onCacheComplete(Bitmap bitmap, String hashKey, boolean cachedInMemory) {
            if (bitmap != null && !bitmap.isRecycled()) {
                if (cachedInMemory) {
                    mIvCover.setImageBitmap(bitmap);
                } else {
                    MiscUtils.startBitmapTransition(mIvCover, bitmap);
                }
                mIvCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                mIvCover.setScaleType(ImageView.ScaleType.CENTER);
            }
        }

    }

    public interface OnEditItemCheckListener {
        public void onCheck();
    }

    /**
     * Parcelable record of one checked track; fileName holds the full path joined in checkItem,
     * and orderInPlaylist is -1 when the cursor had no such column.
     */
    public static class TrackCheckData implements Parcelable {
        public static final Parcelable.Creator<TrackCheckData> CREATOR = new Creator<TrackCheckData>() {
            @Override
            public TrackCheckData[] newArray(int size) {
                return new TrackCheckData[size];
            }

            @Override
            public TrackCheckData createFromParcel(Parcel parcel) {
                // Reads in the order writeToParcel writes (long, string, int), so a change on one
                // side needs the same change on the other.
                return new TrackCheckData(parcel.readLong(), parcel.readString(), parcel.readInt());
            }

        };

        public final long trackId;
        public final String fileName;
        public final int orderInPlaylist;

        TrackCheckData(long trackId, String fileName, int orderInPlaylist) {
            this.trackId = trackId;
            this.fileName = fileName;
            this.orderInPlaylist = orderInPlaylist;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeLong(trackId);
            parcel.writeString(fileName);
            parcel.writeInt(orderInPlaylist);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
