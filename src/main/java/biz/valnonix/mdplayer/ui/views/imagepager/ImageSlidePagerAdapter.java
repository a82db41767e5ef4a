/*
 * Supplies one cover-art ImageView page per track id to a CyclicViewPager. Each entry in the
 * padded data pairs a track id with its view. instantiateItem inflates that view on demand, and
 * destroyItem sets it back to null. When a page is built, an artwork task is requested from the
 * application's ThumbnailCacheManager and kept in the view's tag under R.id.task, so destroyItem
 * can cancel it. CacheCompleteListener sets the bitmap once it arrives.
 */
package biz.valnonix.mdplayer.ui.views.imagepager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.cue.CueSheetWrapper;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;

import java.util.ArrayList;
import java.util.List;

public class ImageSlidePagerAdapter extends CyclicViewPager.CyclicPagerAdapter<Pair<Long, ImageView>> {

    private final PlaybackManager mPlaybackManager;
    private final LayoutInflater mInflater;

    public ImageSlidePagerAdapter(Activity activity) {
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPlaybackManager = PlaybackManager.getInstance();
        notifyDataSetChanged();
    }

    /**
     * A null list leaves the data unchanged. An empty list yields a single placeholder page with
     * track id -1. From each pair only the track id (second) is kept.
     */
    public void setTrackIds(List<Pair<Integer, Long>> positionTrackIdPairs) {
        List<Pair<Long, ImageView>> pages = new ArrayList<>();
        if (positionTrackIdPairs == null) {
            return;
        }

        if (positionTrackIdPairs.size() == 0) {
            pages.add(Pair.create(-1L, null));

        } else {
            for (Pair<Integer, Long> pair : positionTrackIdPairs) {
                pages.add(Pair.create(pair.second, null));
            }
        }
        setData(pages);
        notifyDataSetChanged();
    }

    public
    @Override
    int getItemPosition(Object object) {
        // An object not found in mData yields POSITION_NONE, which makes the pager drop and
        // rebuild that page after notifyDataSetChanged.
        int index = mData.indexOf(object);
        if (index >= 0) {
            return index;
        } else {
            return POSITION_NONE;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        long trackId = mData.get(position).first;

        ImageView imageView = mData.get(position).second;
        // Reuses a view still stored for this position; otherwise inflates one and records it in
        // this position's pair.
        if (imageView == null) {
            imageView = (ImageView) mInflater.inflate(R.layout.screen_slide_page, collection, false);
            mData.set(position, Pair.create(trackId, imageView));
        }

        setCacheArtworkTaskForImageView(trackId, imageView);
        collection.addView(imageView);

        // The view itself is the key object, which isViewFromObject matches by equality.
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object o) {
        if (position < 0 || position > mData.size() - 1) {
            return;
        }
        long mediaId = mData.get(position).first;
        ImageView view = (ImageView) o;
        view.setImageDrawable(null);
        view.setImageBitmap(null);

        // Cancels any artwork task still pending for this view, with cancel(true), and clears the
        // tag.
        ThumbnailCacheManager.CacheArtworkTask currTask = (ThumbnailCacheManager.CacheArtworkTask) view.getTag(R.id.task);
        if (currTask != null) {
            view.setTag(R.id.task, null);
            currTask.cancel(true);
        }
        collection.removeView(view);
        collection.removeView((View) o);
        // Keeps the track id but drops the view, so the next instantiateItem for this position
        // inflates a new one.
        mData.set(position, Pair.create(mediaId, null));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    private void setCacheArtworkTaskForImageView(long trackId, ImageView coverImage) {
        ThumbnailCacheManager.CacheArtworkTask cacheArtworkTask = createCacheArtworkTask(trackId, new CacheCompleteListener(coverImage));
        coverImage.setTag(R.id.task, cacheArtworkTask);
    }

    private ThumbnailCacheManager.CacheArtworkTask createCacheArtworkTask(long trackId,
            ThumbnailCacheManager.OnThumbnailCachedInMemory onThumbnailCachedInMemory) {
        // Returns null, so no image is requested, when there is no current track list or when a
        // CUE list has no cue sheet.
        TrackList currentTrackList = mPlaybackManager.getCurrentTrackList();
        if (currentTrackList == null) {
            return null;
        }
        ThumbnailCacheManager thumbCache = MDPlayerApplication.getInstance().getThumbnailCacheManager();
        // For CUE lists every page asks for the artwork of the cue sheet's track id, not the
        // page's own.
        if (currentTrackList.getType() == TrackList.Type.CUE) {
            CueSheetWrapper cueWrapper = mPlaybackManager.getCurrentCueSheet();
            if (cueWrapper == null) {
                return null;
            }
            return thumbCache.getLargeArtwork(cueWrapper.getTrackId(), onThumbnailCachedInMemory);

        } else {
            return thumbCache.getLargeArtwork(trackId, onThumbnailCachedInMemory);
        }
    }

    private static class CacheCompleteListener implements ThumbnailCacheManager.OnThumbnailCachedInMemory {

        private final ImageView mCoverImage;

        CacheCompleteListener(ImageView coverImage) {
            mCoverImage = coverImage;
        }

        public void onCacheComplete(Bitmap bitmap, String genre, boolean cueMode) {
            // Null or recycled bitmaps are ignored and the view is left as it is. In cue mode the
            // bitmap is set at once; otherwise it goes through MiscUtils.startBitmapTransition.
            if (bitmap != null && !bitmap.isRecycled()) {
                if (cueMode) {
                    mCoverImage.setImageBitmap(bitmap);
                } else {
                    MiscUtils.startBitmapTransition(mCoverImage, bitmap);
                }
            }
        }
    }
}
