// Stand-in for the wearable support library's DotsPageIndicator (not served here): one dot per column of the pager's current row, the current one brighter.
package android.support.wearable.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View implements GridViewPager.OnPageChangeListener {
    private static final int DOT_COLOR = 0xFF808080;
    private static final int DOT_COLOR_SELECTED = 0xFFFFFFFF;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotSpacing;
    private GridViewPager pager;
    private GridPagerAdapter observedAdapter;
    private GridViewPager.OnPageChangeListener onPageChangeListener;
    private int row;
    private int column;

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public DotsPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Radius and spacing are fixed at 3 and 10 dp here, and attrs reach only View. The library's
     * indicator reads these from XML attributes.
     */
    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        dotRadius = 3 * density;
        dotSpacing = 10 * density;
    }

    public void setPager(GridViewPager pager) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
        }
        this.pager = pager;
        observedAdapter = pager.getAdapter();
        if (observedAdapter != null) {
            observedAdapter.registerDataSetObserver(adapterObserver);
        }
        pager.setOnPageChangeListener(this);
        Point current = pager.getCurrentItem();
        row = current.y;
        column = current.x;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(GridViewPager.OnPageChangeListener listener) {
        onPageChangeListener = listener;
    }

    @Override
    public void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                               int rowOffsetPixels, int columnOffsetPixels) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrolled(row, column, rowOffset, columnOffset,
                    rowOffsetPixels, columnOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int row, int column) {
        this.row = row;
        this.column = column;
        requestLayout();
        invalidate();
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageSelected(row, column);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    private int getDotCount() {
        GridPagerAdapter adapter = pager == null ? null : pager.getAdapter();
        if (adapter == null || row >= adapter.getRowCount()) {
            return 0;
        }
        return adapter.getColumnCount(row);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.round(getDotCount() * dotSpacing) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(dotSpacing) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getDotCount();
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + (contentWidth - (count - 1) * dotSpacing) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == column ? DOT_COLOR_SELECTED : DOT_COLOR);
            canvas.drawCircle(x + i * dotSpacing, y, dotRadius, paint);
        }
    }
}
