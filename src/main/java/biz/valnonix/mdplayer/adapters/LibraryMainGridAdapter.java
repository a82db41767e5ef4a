/*
 * Fills a grid of library track lists, folders and playlists, from a cursor. Each cell shows a
 * type icon and the list's large cover, with a label tinted from the cover's palette. Each bind
 * passes the view's previous artwork task to ThumbnailCacheManager, requests new artwork under a
 * key from setTransition, and stores the new task on the view. While the application's first-start
 * flag is set, cells slide up and fade in, staggered by position, and binding the cursor's last
 * row calls setFirstStartApp.
 */
package biz.valnonix.mdplayer.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;
import androidx.palette.graphics.Palette;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.cache.ThumbnailCacheManager;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.SharedTransitionCallbacks;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

public class LibraryMainGridAdapter extends AbstractGridCursorAdapter implements Transitional {
    /**
     * Timings are in milliseconds: a cell starts after 400 + position × 100 ms, so position 3
     * waits 700 ms. It then slides 400 px up into place over 800 ms while fading in over 1400 ms.
     */
    private static final long  TRANSLATE_Y_DELAY      = 400L;
    private static final long  TRANSLATE_Y_MULTIPLIER = 100L;
    private static final long  TRANSLATE_Y_DURATION   = 800L;
    private static final long  ANIMATION_DURATION     = 1400L;
    private static final float TRANSLATE_Y            = 400.0f;
    private static final float ANIMATION_ALPHA_START  = 0.0f;
    private static final float ANIMATION_ALPHA_END    = 1.0f;

    /**
     * Maps each track list id to the url of its last loaded artwork; this url is passed back to
     * setTransition on rebinding.
     */
    private final LongSparseArray<String> mLoadedArtworks = new LongSparseArray<>();
    private final SharedTransitionCallbacks mCallbacks;

    public LibraryMainGridAdapter(Context context, SharedTransitionCallbacks callbacks) {
        super(context);
        mCallbacks = callbacks;
    }

    @Override
    public String getTextToShowInBubble(int position) {
        return super.getTextToShowInBubble(position + 1);
    }

    @Override
    public void bindView(final View recycleView, Cursor cursor) {
        // A closed cursor cannot be read, so the bind is skipped and the view keeps its previous
        // content.
        if (cursor.isClosed()) {
            return;
        }
        final TextView label = recycleView.findViewById(R.id.label);
        final ImageView coverImage = recycleView.findViewById(R.id.cover_image);

        final int position = cursor.getPosition();
        int cursorSize = cursor.getCount();
        final long id = cursor.getInt(cursor.getColumnIndex("_id"));
        int type = cursor.getInt(cursor.getColumnIndex("type"));

        setTypeface(label, cursor.getString(cursor.getColumnIndex("name")));
        label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // The stored type is an ordinal of TrackList.Type: FOLDER gets the file icon, and every
        // other type gets the playlist icon. A value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        switch (TrackList.Type.values()[type]) {
            case FOLDER: label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.muslib_ic_file, 0, 0, 0);
                break;
            default: label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.muslib_ic_playlist, 0, 0, 0);

                break;
        }

        final ThumbnailCacheManager thumbnailCacheManager = MDPlayerApplication.getInstance()
                .getThumbnailCacheManager();

        // Passes the task left on this recycled ImageView to the cache manager before a new one is
        // requested.
        thumbnailCacheManager.setTaskToImageView(coverImage, (ThumbnailCacheManager.CacheArtworkTask) coverImage
                .getTag(R.id.task));

        ThumbnailCacheManager.OnThumbnailCachedInMemory listener =
                new ThumbnailCacheManager.OnThumbnailCachedInMemory() {

                    @Override
                    public void onCacheComplete(Bitmap bitmap, String url, boolean
                            immediate) {
                        int defaultColor;

                        // Fallback tint for when the palette has no vibrant swatch: positions 0, 3
                        // and 6 use mDefColor2, and the others use mDefColor1.
                        if (position % 3 == 0) {
                            defaultColor = mDefColor2;
                        } else {
                            defaultColor = mDefColor1;
                        }

                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (immediate) {
                                coverImage.setImageBitmap(bitmap);
                            } else {
                                MiscUtils.startBitmapTransition(coverImage, bitmap);
                            }

                            mLoadedArtworks.put(id, url);
                            recycleView.setTag(R.id.cover_id, url);
                            coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            Palette palette = new Palette.Builder(bitmap).generate();

                            label.setBackgroundColor(palette.getVibrantColor(defaultColor));
                        } else {
                            // With no usable bitmap, the image the view already holds is centered
                            // and the label gets the no-cover color.
                            coverImage.setScaleType(ImageView.ScaleType.CENTER);
                            label.setBackgroundColor(mNoCoverColor);
                        }
                    }

                };

        // The id doubles as the transition name, and the url remembered for it, if any, is handed
        // to setTransition to choose the artwork key.
        String key = setTransition(mLoadedArtworks.get(id), String.valueOf(id), mCallbacks, coverImage, recycleView);

        coverImage.setTag(R.id.task,
                thumbnailCacheManager.getLargeArtwork(TrackListsManager
                        .getTrackListFromTable(id), key, listener));

        // On first start, visibility is left to the animator, which makes the cell visible when
        // its delayed slide begins; otherwise the cell is shown at once.
        if (MDPlayerApplication.getFirstStartApp()) {
            showAnim(recycleView, position);
        } else {
            recycleView.setVisibility(View.VISIBLE);
        }

        // Binding the last cursor row, for example position 9 of 10, calls setFirstStartApp.
        if (cursorSize == position + 1) {
            MDPlayerApplication.setFirstStartApp();
        }
    }

    private void showAnim(final View recycleView, int position) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(recycleView, "translationY", TRANSLATE_Y, 0);

        animation.setDuration(TRANSLATE_Y_DURATION);
        // The delay grows by 100 ms per position, so cells enter one after another rather than all
        // together.
        animation.setStartDelay(TRANSLATE_Y_DELAY + position * TRANSLATE_Y_MULTIPLIER);
        animation.start();
        animation.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility and the alpha fade are tied to the animator's start, so each cell
                // appears only when its own slide begins.
                recycleView.setVisibility(View.VISIBLE);
                Animation anim = new AlphaAnimation(ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);

                anim.setDuration(ANIMATION_DURATION);

                recycleView.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }
}
