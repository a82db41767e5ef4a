// Stand-in for the wearable support library's GridViewPager (not served here): shows the adapter's page at the current row and column, without scrolling.
package android.support.wearable.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GridViewPager extends ViewGroup {
    private GridPagerAdapter adapter;
    private OnPageChangeListener onPageChangeListener;
    private int currentRow;
    private int currentColumn;
    /**
     * Only the current page exists here, while the library's pager also keeps neighbouring pages
     * instantiated.
     */
    private Object currentPage;

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage(currentRow, currentColumn, true);
        }
    };

    /**
     * Here onPageScrolled and onPageScrollStateChanged are never called, and onPageSelected fires
     * only on a move. The library's pager reports scrolling as pages are swiped.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                            int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(GridPagerAdapter adapter) {
        if (this.adapter != null) {
            removePage();
            this.adapter.unregisterDataSetObserver(adapterObserver);
        }
        this.adapter = adapter;
        currentRow = 0;
        currentColumn = 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(adapterObserver);
            showPage(0, 0, true);
        }
    }

    public GridPagerAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    /**
     * x is the column, y the row.
     */
    public Point getCurrentItem() {
        return new Point(currentColumn, currentRow);
    }

    /**
     * The page changes at once; smoothScroll is not animated here.
     */
    public void setCurrentItem(int row, int column, boolean smoothScroll) {
        showPage(row, column, false);
    }

    /**
     * Clamps the position to the adapter's pages, shows the page there (again when reload is set)
     * and tells the listener when the position changed.
     */
    private void showPage(int row, int column, boolean reload) {
        if (adapter == null) {
            return;
        }
        int rowCount = adapter.getRowCount();
        row = Math.max(0, Math.min(row, rowCount - 1));
        int columnCount = rowCount == 0 ? 0 : adapter.getColumnCount(row);
        column = Math.max(0, Math.min(column, columnCount - 1));
        boolean moved = row != currentRow || column != currentColumn;
        if (moved || reload || currentPage == null) {
            removePage();
            currentRow = row;
            currentColumn = column;
            if (columnCount > 0) {
                currentPage = adapter.instantiateItem(this, row, column);
            }
        }
        if (moved && onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(row, column);
        }
    }

    private void removePage() {
        if (currentPage != null) {
            adapter.destroyItem(this, currentRow, currentColumn, currentPage);
            currentPage = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int width = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int height = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }
}
