/*
 * Makes a ViewPager wrap around at both ends. CyclicPagerAdapter pads the data with a copy of the
 * last item in front and a copy of the first item behind, so N real pages sit at positions 1 to N.
 * setCurrentItem takes an index into the real data and shifts it by one. A listener registered in
 * init watches for either copy being selected and, after a short delay, jumps without animation to
 * the real page that copy mirrors. getOriginalCurrentItem maps the padded position back to a real
 * index.
 */
package biz.valnonix.mdplayer.ui.views.imagepager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

/**
 * Implementation of ViewPager providing cyclic paging behaviour.
 * Use CyclicPagerAdapter for proper work.
 * {@see CyclicPagerAdapter}
 */
public class CyclicViewPager extends ViewPager {

    private static final int DELAY_SET_CURRENT_ITEM = 200;
    private final int firstItem = 0;
    private final int secondItemPosition = firstItem + 1;

    public CyclicViewPager(Context context) {
        super(context);
        init();
    }

    public CyclicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Registered through super because this class's addOnPageChangeListener admits only
     * PageChangeListener and would throw for this anonymous listener.
     */
    private void init() {
        super.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing
            }

            @Override
            public void onPageSelected(int position) {
                CyclicPagerAdapter adapter = getAdapter();
                if (adapter == null) {
                    return;
                }
                // With A,B,C padded to C,A,B,C,A (count 5), selecting 0 jumps to 3, the real C,
                // and selecting 4 jumps to 1, the real A.
                if (position == firstItem) {
                    // jump from the leading copy to the last real page after a short delay
                    postDelayed(() -> setCurrentItemSuper(getPenultimateItemPosition(adapter), false),
                            DELAY_SET_CURRENT_ITEM);

                } else if (position > getPenultimateItemPosition(adapter)) {
                    // jump from the trailing copy to the first real page after a short delay
                    postDelayed(() -> setCurrentItemSuper(secondItemPosition, false), DELAY_SET_CURRENT_ITEM);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing
            }

            private int getPenultimateItemPosition(CyclicPagerAdapter adapter) {
                return adapter.getCount() - 2;
            }
        });
    }

    public
    @Override
    void addOnPageChangeListener(OnPageChangeListener listener) {
        // Any listener other than a PageChangeListener, null included, throws.
        if (listener instanceof PageChangeListener) {
            super.addOnPageChangeListener(listener);
        } else {
            throw new RuntimeException("Cannot use this type of listener");
        }
    }

    public
    @Override
    void setAdapter(PagerAdapter adapter) {
        // Null or any other adapter type throws, so getAdapter can cast without checking.
        if (adapter instanceof CyclicPagerAdapter) {
            super.setAdapter(adapter);
        } else {
            throw new RuntimeException("Wrong adapter");
        }
    }

    public
    @Override
    CyclicPagerAdapter getAdapter() {
        return (CyclicPagerAdapter) super.getAdapter();
    }

    /**
     * Moves by raw padded position and bypasses correctPosition. From the last real page it lands
     * on the trailing copy, and the listener then moves on to the first real page. prev does the
     * same toward the leading copy.
     */
    public void next() {
        super.setCurrentItem(getCurrentItem() + 1);
    }

    public void prev() {
        super.setCurrentItem(getCurrentItem() - 1);
    }

    public
    @Override
    void setCurrentItem(int item) {
        super.setCurrentItem(correctPosition(getAdapter(), item));
    }

    public
    @Override
    void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(correctPosition(getAdapter(), item), smoothScroll);
    }

    private void setCurrentItemSuper(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    /**
     * Maps a real index to its padded position. With three items, -1 and 0 both give 1, 2 gives 3,
     * and 5 is clamped to 3.
     */
    private int correctPosition(CyclicPagerAdapter adapter, int position) {
        if (position < firstItem) {
            return secondItemPosition;
        }
        if (position >= adapter.getOriginalCount()) {
            return adapter.getOriginalCount();
        }
        return position + 1;
    }

    /**
     * Returns the current position of the slider relative to the original data source.
     */
    public int getOriginalCurrentItem() {
        int originalCurrentItem;
        // With C,A,B,C,A, the leading copy at 0 gives 2, the trailing copy at 4 gives 0, and a
        // real position such as 2 gives 1.
        if (getCurrentItem() == 0) {
            originalCurrentItem = getAdapter().getOriginalCount();

        } else if (getCurrentItem() > getAdapter().getOriginalCount()) {
            return 0;

        } else {
            originalCurrentItem = getCurrentItem();
        }
        originalCurrentItem--;
        return originalCurrentItem;
    }

    /**
     * Flags a change of real page: pageHasChanged is true from the selection of a different real
     * page until the scroll next settles at idle.
     */
    public static class PageChangeListener extends SimpleOnPageChangeListener {

        /**
         * Starts at -1, below any real index, so the first selection of a real page counts as a
         * change.
         */
        private int currentPage = -1;
        private boolean pageChanged;
        private CyclicViewPager cyclicViewPager;

        public PageChangeListener(CyclicViewPager cyclicViewPager) {
            this.cyclicViewPager = cyclicViewPager;
        }

        @Override
        public void onPageSelected(int position) {
            // Uses the mapped index instead of the raw position, so a copy and the real page it
            // mirrors count as one page.
            int originalCurrentItem = cyclicViewPager.getOriginalCurrentItem();
            if (currentPage != originalCurrentItem) {
                currentPage = originalCurrentItem;
                pageChanged = true;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // we only care about the settled state
            if (state == ViewPager.SCROLL_STATE_IDLE && pageChanged) {
                pageChanged = false;
            }
        }

        protected boolean pageHasChanged() {
            return pageChanged;
        }
    }

    public static class CyclicPagerAdapter<T> extends PagerAdapter {

        private final int mExtraItemsQuantity = 2;
        protected List<T> mData;

        /**
         * The given list itself is modified: its first element is appended and its last is
         * inserted in front. So A,B,C becomes C,A,B,C,A, and a single A becomes A,A,A.
         */
        public void setData(List<T> data) {
            if (data == null || data.isEmpty()) {
                throw new RuntimeException("Data cannot be empty");
            }
            T firstEl = data.get(0);
            T lastEl = data.get(data.size() - 1);
            mData = data;
            mData.add(data.size(), firstEl);
            mData.add(0, lastEl);
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        public int getOriginalCount() {
            // Removes the two copies, clamped so an adapter without data reports 0 rather than -2.
            int originalCount = getCount() - mExtraItemsQuantity;
            if (originalCount < 0) {
                originalCount = 0;
            }

            return originalCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return false;
        }
    }
}
