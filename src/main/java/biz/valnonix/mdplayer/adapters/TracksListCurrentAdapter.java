/*
 * Shows the current playback queue and highlights the playing entry. setTracks stores an empty
 * record per track id in queue order and snapshots the playing position and id. It then fills in
 * titles, artists, file names and durations through an Rx callable: for CUE lists from the cue
 * sheet, otherwise from a content-provider query. The whole list is refreshed when that fill
 * finishes. notifyCurrentTrackChanged redraws only the old and new playing rows. The id map and
 * the order list are guarded by one lock, and cover art is loaded per row through the thumbnail
 * cache.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.cue.CueSheetWrapper;
import biz.valnonix.mdplayer.cue.FileData;
import biz.valnonix.mdplayer.cue.TrackData;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.QueryParams;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.AbstractPlaybackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.library.SortStateSaver;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;
import biz.valnonix.mdplayer.ui.views.RecyclerViewFastScroller;
import biz.valnonix.utils.DisposableCollector;
import biz.valnonix.utils.RxUtils;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

public class TracksListCurrentAdapter extends RecyclerView.Adapter<TracksListCurrentAdapter.ViewHolder>
        implements RecyclerViewFastScroller.BubbleTextGetter {
    private final static String TAG = "TracksListCurrentAdapter";
    /**
     * Static, so this one lock is shared by every instance of the adapter.
     */
    private static final Object mLock = new Object();
    private final Context mContext;
    private final int mLayout;
    private final LayoutInflater mInflater;
    private final String mUnknownId;
    private final String mUnknownArtist;
    private final PlaybackManager mPlaybackManager;
    private final DisposableCollector mDisposableCollector;
    /**
     * Maps a track id to its display record. Until initTrackData fills a record, its text fields
     * are null and its duration is 0.
     */
    private final LongSparseArray<TrackInfoShort> mTrackInfo = new LongSparseArray<>();
    /**
     * Queue order of track ids: a position indexes this list, and the id found there looks up
     * mTrackInfo. An id queued twice appears twice here but maps to a single record.
     */
    private final List<Long> mTracksOrder = new ArrayList<>();
    private View.OnClickListener mOnClickListener;
    private MDPlayerPreferences.TrackDisplayOption mTrackDisplayOption;
    /**
     * Playing position and id as of the last setTracks or notifyCurrentTrackChanged. The value -1
     * in both means no row is marked as playing.
     */
    private CompositeIdentifier mCurrentTrackIdentifier = new CompositeIdentifier(-1, -1L);

    public TracksListCurrentAdapter(Context context, DisposableCollector disposableCollector) {
        mContext = context;
        mLayout = R.layout.list_item_library_track_current_playlist;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUnknownId = mContext.getString(R.string.system_unknown);
        mUnknownArtist = mContext.getString(R.string.unknown_artist);
        mPlaybackManager = PlaybackManager.getInstance();
        mDisposableCollector = disposableCollector;
    }

    public void setOnClickListener(View.OnClickListener view) {
        this.mOnClickListener = view;
    }

    /**
     * Only the second element of each pair, the track id, is used. The first element is ignored.
     */
    public void setTracks(List<Pair<Integer, Long>> tracks) {
        mTrackDisplayOption = MDPlayerPreferences.getTrackDisplayOption();
        synchronized (mLock) {
            mTrackInfo.clear();
            mTracksOrder.clear();
            // An immediate refresh with the cleared lists makes the view drop the old rows before
            // the new ones are added.
            notifyDataSetChanged();
            if (tracks != null && tracks.size() > 0) {
                for (Pair<Integer, Long> item : tracks) {
                    // LongSparseArray.append is cheapest with ascending keys but accepts any
                    // order. A repeated id replaces the earlier record, so both queue entries
                    // share the later one.
                    mTrackInfo.append(item.second, new TrackInfoShort(item.second));
                    mTracksOrder.add(item.second);
                }
            }

            mCurrentTrackIdentifier = new CompositeIdentifier(
                    mPlaybackManager.getCurrentPlaybackList().getPlayPos(),
                    mPlaybackManager.getCurrentPlaybackList().getCurrentTrackId());

            // initTrackData runs on the schedulers that RxUtils applies, and the subscription is
            // registered with the collector given to the constructor. On success the whole list is
            // refreshed, so rows bound with empty records are redrawn with data. Errors are only
            // logged.
            Observable.fromCallable(() -> {
                initTrackData();
                return Optional.empty();
            })
                    .compose(RxUtils.collectDisposable(mDisposableCollector))
                    .compose(RxUtils.applyDefaultAsyncSchedulers())
                    .subscribe(
                            emptyResult -> notifyDataSetChanged(),
                            err -> Logger.e(TAG, err.getMessage(), err)
                    );
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        bindView(holder.mLayout, position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(mLayout, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        synchronized (mLock) {
            return mTracksOrder.size();
        }
    }

    private TrackInfoShort getItem(int position) {
        synchronized (mLock) {
            return mTrackInfo.get(mTracksOrder.get(position));
        }
    }

    @Override
    public long getItemId(int position) {
        synchronized (mLock) {
            return mTracksOrder.get(position);
        }
    }

    @Override
    public int getBubbleTextItemsCount() {
        return getItemCount();
    }

    /**
     * Bubble text is switched off for this list, so no text is supplied.
     */
    @Override
    public String getTextToShowInBubble(int pos) {
        return null;
    }

    @Override
    public boolean isBubbleEnabled() {
        return false;
    }

    /**
     * If playback moves from position 3 to 4, row 3 is redrawn, the stored pair becomes (4, new
     * id), and row 4 is redrawn. Row 3 then loses its highlight because isPlaying checks against
     * the new pair. The old pair must be notified before it is overwritten, since it is the only
     * record of the old row's position.
     */
    public void notifyCurrentTrackChanged() {
        AbstractPlaybackList currentPlaybackList = mPlaybackManager.getCurrentPlaybackList();

        int newPlayPos = currentPlaybackList.getPlayPos();
        long newTrackId = currentPlaybackList.getCurrentTrackId();

        boolean trackIsTheSame = newTrackId == mCurrentTrackIdentifier.id &&
                newPlayPos == mCurrentTrackIdentifier.position;
        if (trackIsTheSame) {
            return;
        }

        notifyTrackChangedById(mCurrentTrackIdentifier);

        mCurrentTrackIdentifier = new CompositeIdentifier(newPlayPos, newTrackId);

        notifyTrackChangedById(mCurrentTrackIdentifier);
    }

    private void notifyTrackChangedById(CompositeIdentifier compositeIdentifier) {
        // Skips the -1 sentinel and any other negative value. The first change after setTracks,
        // when nothing was playing, therefore redraws only the new row.
        if (compositeIdentifier.id < 0 || compositeIdentifier.position < 0) {
            return;
        }

        notifyItemChanged(compositeIdentifier.position);
    }

    private void bindView(final View view, int position) {
        final TrackInfoShort tis = getItem(position);

        // Both position and id must match. When the same track is queued twice, only the entry at
        // the playing position is highlighted.
        boolean isPlaying = isPlaying(tis, mCurrentTrackIdentifier, position);

        updateIsPlayingView(view, isPlaying);
        updateTitleArtistView(view, tis, isPlaying);
        updateTimeView(view, tis);
        updateCoverView(view, tis);
    }

    private void updateTitleArtistView(View view, TrackInfoShort tis, boolean isPlaying) {
        final TextView lblTitle = view.findViewById(R.id.label1);
        final TextView lblArtist = view.findViewById(R.id.label2);
        // Relies on setTracks having run, because that is where the display option is set. An
        // option other than title or filename leaves the label text untouched.
        switch (mTrackDisplayOption) {
            case title:
                updateTitleMode(lblTitle, lblArtist, tis);
                break;
            case filename:
                updateFileNameMode(lblTitle, lblArtist, tis);
                break;
        }

        lblTitle.setTextColor(ContextCompat.getColor(mContext, isPlaying ? R.color.color_accent
                : R.color.white));

        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR,
                lblTitle);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT,
                lblArtist);
    }

    private void updateTitleMode(TextView lblTitle, TextView lblArtist, TrackInfoShort tis) {
        lblTitle.setText(tis.title);
        lblArtist.setVisibility(View.VISIBLE);
        // An artist equal to the system_unknown string resource is shown as the unknown_artist
        // string instead.
        lblArtist.setText(mUnknownId.equals(tis.artist) ? mUnknownArtist : tis.artist);
    }

    private void updateFileNameMode(TextView lblTitle, TextView lblArtist, TrackInfoShort tis) {
        lblTitle.setText(MiscUtils.trimFilenameExtension(tis.fileName));
        lblArtist.setVisibility(View.GONE);

    }

    private boolean isPlaying(TrackInfoShort trackInfo, CompositeIdentifier state, int position) {
        return state.position == position && state.id == trackInfo.id;
    }

    private void updateIsPlayingView(View view, boolean isPlaying) {
        ImageView ivPlaying = view.findViewById(R.id.track_playing_image_id);
        ivPlaying.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void updateTimeView(View view, TrackInfoShort tis) {
        TextView timeLabel = view.findViewById(R.id.text_length_time);
        // initTrackDataFromCue never sets a duration, so CUE tracks show the text for 0.
        timeLabel.setText(MiscUtils.stringForTime(tis.duration));

        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, timeLabel);
    }

    private void updateCoverView(final View view, final TrackInfoShort tis) {
        final ImageView imgCover = view.findViewById(R.id.cover_image);
        // The tag holds the track id only after an animated load has finished on this view. In
        // that case the artwork is already shown, so the load is skipped. Both sides are boxed
        // Longs, so equals compares the values.
        if (imgCover.getTag() != null && imgCover.getTag().equals(tis.id)) {
            return;
        }

        imgCover.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);

        imgCover.setScaleType(ImageView.ScaleType.CENTER);

        // A load still pending from an earlier bind is cancelled, so it can't put another track's
        // cover on this recycled view.
        ThumbnailCacheManager.CacheArtworkTask aTask =
                (ThumbnailCacheManager.CacheArtworkTask) imgCover.getTag(R.id.task);
        if (aTask != null) {
            aTask.cancel(true);
            imgCover.setTag(R.id.task, null);
        }

        CacheCompleteListener listener = new CacheCompleteListener(tis, imgCover);

        long trackId;
        // In a CUE list every row asks for artwork by the cue sheet's track id, so all rows get
        // one cover. Otherwise the row's own id is used.
        if (mPlaybackManager.getCurrentTrackList().getType() == TrackList.Type.CUE) {
            trackId = mPlaybackManager.getCurrentCueSheet().getTrackId();
        } else {
            trackId = tis.id;
        }

        ThumbnailCacheManager.CacheArtworkTask task = MDPlayerApplication.getInstance()
                .getThumbnailCacheManager()
                .getLargeArtwork(trackId, listener);

        imgCover.setTag(R.id.task, task);
    }

    private void initTrackData() {
        TrackList currentTrackList = mPlaybackManager.getCurrentTrackList();
        if (currentTrackList == null) {
            return;
        }
        if (currentTrackList.getType() == TrackList.Type.CUE) {
            initTrackDataFromCue();
        } else {
            initTrackDataFromDatabase();
        }
    }

    /**
     * Queries the whole music library with the saved track and playlist sort orders, and fills
     * only the rows whose _id is present in mTrackInfo. Other rows are skipped. The lock is taken
     * per row rather than for the whole scan, so getItem and getItemCount wait for at most one
     * row.
     */
    private void initTrackDataFromDatabase() {
        QueryParams qParams = TrackListsManager.getQueryParamsTracksTable(TrackListsManager.getAllMusicTrackList(),
                SortStateSaver.getSortOrderTracks(), SortStateSaver.getSortOrderPlayList());
        MDPlayerApplication ctx = MDPlayerApplication.getInstance();
        Cursor c = ctx.getContentResolver()
                .query(
                        qParams.getContentUri(),
                        qParams.getProjection(),
                        qParams.getSelection(),
                        qParams.getSelectionArgs(),
                        qParams.getSortOrder()
                );

        if (c == null) {
            return;
        }
        if (c.moveToFirst()) {
            do {
                long trackId = c.getLong(c.getColumnIndex("_id"));
                synchronized (mLock) {
                    TrackInfoShort trackInfoShort = mTrackInfo.get(trackId);
                    if (trackInfoShort != null) {
                        trackInfoShort.fileName = c.getString(c.getColumnIndex("file_name"));
                        trackInfoShort.title = c.getString(c.getColumnIndex("title"));
                        trackInfoShort.artist = c.getString(c.getColumnIndex("artist"));
                        trackInfoShort.duration = c.getLong(c.getColumnIndex("duration"));
                    }
                }
            } while (c.moveToNext());
        }
        c.close();
    }

    /**
     * Cue tracks are matched by track number, so setTracks must have received track numbers as the
     * ids. The file name is built as performer, a dash, the title and a trailing dot.
     */
    private void initTrackDataFromCue() {
        CueSheetWrapper cueSheet = mPlaybackManager.getCurrentCueSheet();
        if (cueSheet == null) {
            return;
        }
        ArrayList<TrackData> trackDataList = new ArrayList<>();
        FileData fileData = cueSheet.getFileData();
        if (fileData != null && fileData.getTrackData() != null) {
            trackDataList.addAll(fileData.getTrackData());
        }
        for (TrackData data : trackDataList) {
            synchronized (mLock) {
                TrackInfoShort trackInfoShort = mTrackInfo.get(data.getNumber());
                if (trackInfoShort != null) {
                    trackInfoShort.fileName = String.format("%s - %s.", data.getPerformer(), data.getTitle());
                    trackInfoShort.title = data.getTitle();
                    trackInfoShort.artist = data.getPerformer();
                }
            }
        }
    }

    /**
     * Pairs a queue position with a track id, so the playing entry can be told apart from another
     * entry of the same track.
     */
    private static class CompositeIdentifier {
        final int position;
        final long id;

        public CompositeIdentifier(int position, long id) {
            this.position = position;
            this.id = id;
        }

        @Override
        public String toString() {
            return "[position: " + position + ", id: " + id + "]";
        }
    }

    /**
     * Inner class, so each record refers to its adapter. Only id is fixed at creation; the other
     * fields are written later by the background fill.
     */
    private class TrackInfoShort {
        private final long id;
        public long duration;
        private String fileName;
        private String title;
        private String artist;

        private TrackInfoShort(long id) {
            this.id = id;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final View mLayout;

        public ViewHolder(View layout) {
            super(layout);
            this.mLayout = layout;
            // Takes the listener current at creation time. A later setOnClickListener doesn't
            // reach holders that were already built.
            layout.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Static, so it holds only the record and the view it was built for.
     */
    private static class CacheCompleteListener implements ThumbnailCacheManager.OnThumbnailCachedInMemory {
        private final TrackInfoShort mTrackInfo;
        private final ImageView mIvCover;

        public CacheCompleteListener(TrackInfoShort trackInfo, ImageView ivCover) {
            mTrackInfo = trackInfo;
            mIvCover = ivCover;
        }

        @Override
        public void onCacheComplete(Bitmap result, final String key, boolean fromCache) {
            // A missing or recycled bitmap keeps the placeholder, centred.
            if (result == null || result.isRecycled()) {
                mIvCover.setScaleType(ImageView.ScaleType.CENTER);
                return;
            }

            if (fromCache) {
                mIvCover.setImageBitmap(result);
                mIvCover.setTag(null);
            } else {
                MiscUtils.startBitmapTransition(mIvCover, result);
                // The id is tagged only on the animated path. A synchronous hit clears the tag, so
                // the next bind of this view loads it again.
                mIvCover.setTag(mTrackInfo.id);
            }
            // Loaded artwork fills the view with CENTER_CROP, while the placeholder set in
            // updateCoverView stays centred.
            mIvCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
}
