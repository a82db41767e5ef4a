/*
 * Shows the tracks of one cue sheet in a RecyclerView. setData copies the track list out of the
 * wrapper's file data and keeps the wrapper itself. Each bind fills the title and performer labels
 * according to the display preference read in setData, then loads cover art asynchronously through
 * the application's thumbnail cache. Every row asks for artwork by the same id, the cue sheet's
 * track id. The click listener must be set before rows are created, because each holder copies it
 * once when it is built.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.cue.CueSheetWrapper;
import biz.valnonix.mdplayer.cue.FileData;
import biz.valnonix.mdplayer.cue.TrackData;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

import java.util.ArrayList;
import java.util.List;

public class TracksListCueAdapter extends RecyclerView.Adapter<TracksListCueAdapter.ViewHolder> {
    private final int mLayout;
    /**
     * Copy of the cue sheet's tracks. It is cleared and refilled on every setData, and stays empty
     * when no wrapper or no file data was given.
     */
    private final List<TrackData> mTrackData = new ArrayList<>();
    private final LayoutInflater mInflater;
    private View.OnClickListener mOnClickListener;
    private CueSheetWrapper mCueSheetWrapper;
    /**
     * Read from preferences only in setData, so a changed preference shows up after the next
     * setData call.
     */
    private MDPlayerPreferences.TrackDisplayOption mTrackDisplayOption;


    public TracksListCueAdapter(Context context) {
        this.mLayout = R.layout.list_item_library_track_cue_playlist;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Even for a null wrapper or missing file data, the list is cleared and a full refresh is
     * sent, so old rows vanish. Because the list then stays empty, bindView never runs with a null
     * mCueSheetWrapper.
     */
    public void setData(CueSheetWrapper cueSheetWrapper) {
        mTrackDisplayOption = MDPlayerPreferences.getTrackDisplayOption();
        mTrackData.clear();
        mCueSheetWrapper = cueSheetWrapper;
        if (cueSheetWrapper == null || cueSheetWrapper.getFileData() == null) {
            notifyDataSetChanged();
            return;
        }

        FileData fileData = cueSheetWrapper.getFileData();
        mTrackData.addAll(fileData.getTrackData());
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        bindView(holder.mLayout, getItem(position));
    }

    private void bindView(final View view, final TrackData td) {
        if (td == null) {
            return;
        }
        final TextView lblArtist;
        final TextView lblTitle;
        final ImageView imgCover;
        lblTitle = view.findViewById(R.id.label1);
        lblArtist = view.findViewById(R.id.label2);
        imgCover = view.findViewById(R.id.cover_image);

        String title = td.getTitle();
        String artist = td.getPerformer();

        // With an option other than these two, the labels keep whatever text the recycled row had
        // from its previous binding.
        if (mTrackDisplayOption == MDPlayerPreferences.TrackDisplayOption.title) {
            lblTitle.setText(title);
            lblArtist.setText(artist);
            lblArtist.setVisibility(View.VISIBLE);
        } else if (mTrackDisplayOption == MDPlayerPreferences.TrackDisplayOption.filename) {
            lblTitle.setText(String.format("%s - %s", artist, title));
            lblArtist.setVisibility(View.GONE);
        }

        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, lblTitle);

        // The placeholder goes in first, so a recycled row doesn't show the previous cover while
        // the new one loads.
        imgCover.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);

        imgCover.setScaleType(ImageView.ScaleType.CENTER);

        // Set thumbnail to image view with animation
        ThumbnailCacheManager thumbnailCacheManager = MDPlayerApplication.getInstance()
                .getThumbnailCacheManager();

        // The task stored on this view by an earlier bind is handed to the cache manager before a
        // new load is started.
        ThumbnailCacheManager.CacheArtworkTask cTask =
                (ThumbnailCacheManager.CacheArtworkTask) imgCover.getTag(R.id.task);
        thumbnailCacheManager.setTaskToImageView(imgCover, cTask);

        ThumbnailCacheManager.OnThumbnailCachedInMemory listener =
                new ThumbnailCacheManager.OnThumbnailCachedInMemory() {
                    @Override
                    public void onCacheComplete(Bitmap result, final String key,
                                                boolean fromCache) {
                        // A null or recycled bitmap leaves the placeholder in place. A result
                        // served from the cache is set at once, and a freshly loaded one fades in.
                        if (result == null || result.isRecycled()) return;
                        if (fromCache) {
                            imgCover.setImageBitmap(result);
                        } else {
                            MiscUtils.startBitmapTransition(imgCover, result);
                        }
                    }
                };

        // Keyed by the cue sheet's track id, not by the row's track, so every row requests the
        // same artwork.
        ThumbnailCacheManager.CacheArtworkTask task = thumbnailCacheManager.getLargeArtwork(
                mCueSheetWrapper.getTrackId(), listener);

        imgCover.setTag(R.id.task, task);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(mLayout, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return mTrackData.size();
    }

    public TrackData getItem(int position) {
        return mTrackData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The cue track number serves as the row id, so tracks that share a number also share an
        // id.
        return mTrackData.get(position).getNumber();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mLayout;

        public ViewHolder(View layout) {
            super(layout);
            this.mLayout = layout;
            // Takes the listener current at creation time. A later setOnClickListener doesn't
            // reach holders that were already built.
            layout.setOnClickListener(mOnClickListener);
        }
    }
}
