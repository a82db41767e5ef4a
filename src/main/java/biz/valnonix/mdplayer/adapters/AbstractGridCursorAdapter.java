/*
 * Grid adapter that packs cursor rows into a list of cells: one large tile, a pair of small tiles,
 * or one small tile. Which kind a row gets depends on whether its count column reaches the average
 * count read from the cursor's first row. swapCursor rebuilds the cell list. getItemViewType,
 * onCreateViewHolder and onBindViewHolder then map each adapter position after the headers to a
 * cell, move the cursor to that cell's row or rows, and hand them to bindView. Each tile also gets
 * a touch listener that shrinks it on press until dismissPressAnimation restores it.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.ui.views.RectangularFrameLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractGridCursorAdapter extends CursorRecyclerViewAdapter implements View.OnTouchListener {

    private static final String COUNT = "count";
    private static final String AVG_COUNT = "avg_count";

    private static final float ITEM_ANIMATION_SCALE_INITIAL = 1.0f;
    private static final float ITEM_ANIMATION_SCALE = 0.93f;
    private static final int ITEM_ANIMATION_DURATION_RESET = 50;
    private static final int ITEM_ANIMATION_DURATION_PRESS = 180;
    private static final int ITEM_ANIMATION_DELAY_PRESS = 70;
    /**
     * Edge coefficient applied only to the wrapper of a small single tile.
     */
    private static final float EDGE_COEFFICIENT = 0.494f;

    /**
     * The tile currently shrunk by a press, or null; at most one is tracked at a time.
     */
    private View mCurTouchingView;


    /**
     * One grid position. idx1 and idx2 are cursor row positions, where -1 means unset. A double
     * cell keeps idx2 at -1 until a second small row fills it. The type values 16 to 18 double as
     * view types, apart from the header and footer types.
     */
    class Cell {
        static final int TYPE_LARGE_SINGLE = 16;
        static final int TYPE_SMALL_DOUBLE = 17;
        static final int TYPE_SMALL_SINGLE = 18;
        int type = TYPE_LARGE_SINGLE;
        int idx1 = -1, idx2 = -1;
    }

    class SingleLargeTileViewHolder extends CursorViewHolder {

        SingleLargeTileViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            itemLayoutView.setOnTouchListener(AbstractGridCursorAdapter.this);
        }

        public void setPos(int index) {
            // The tag holds the row position minus one, because cursor row 0 only carries the
            // average and gets no cell.
            layout.setTag(index - 1);
        }

    }

    class SingleSmallTileViewHolder extends CursorViewHolder {

        SingleSmallTileViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            itemLayoutView.setOnTouchListener(AbstractGridCursorAdapter.this);
        }

        public void setPos(int index) {
            layout.setTag(index - 1);
        }

    }

    class DoubledSmallTileViewHolder extends CursorViewHolder {
        private final View firstItemView;
        private final View secondItemView;

        /**
         * Each half of a doubled tile gets its own listeners and touch handling, so a press
         * shrinks only the tapped half.
         */
        DoubledSmallTileViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            firstItemView = layout.findViewById(R.id.item_layout1);
            secondItemView = layout.findViewById(R.id.item_layout2);

            setListeners(firstItemView);
            setListeners(secondItemView);

            firstItemView.setOnTouchListener(AbstractGridCursorAdapter.this);
            secondItemView.setOnTouchListener(AbstractGridCursorAdapter.this);
        }

        void setPos(int index1, int index2) {
            firstItemView.setTag(index1 - 1);
            secondItemView.setTag(index2 - 1);
        }
    }


    /**
     * One entry per adapter position after the headers, rebuilt by swapCursor.
     */
    private List<Cell> mCells = new ArrayList<>();

    final int mDefColor1;
    final int mDefColor2;
    final int mNoCoverColor;

    AbstractGridCursorAdapter(Context context) {
        // The doubled layout is passed to the base as its default, while onCreateViewHolder
        // inflates a layout for each cell type.
        super(context, R.layout.grid_item_library_doubled);
        mDefColor1 = ContextCompat.getColor(context, R.color.black_transparent_50);
        mDefColor2 = ContextCompat.getColor(context, R.color.black_transparent_60);
        mNoCoverColor = ContextCompat.getColor(context, R.color.no_cover_label_background);

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // view types 1 and 2 are the base adapter's header and footer
        if (holder.getItemViewType() == TYPE_HEADER || holder.getItemViewType() == TYPE_FOOTER) {
            super.onBindViewHolder(holder, position);
            return;
        }
        // Adapter positions count the headers first, so they are subtracted to index mCells.
        Cell cell = mCells.get(position - mHeaders.size());
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) {
            return; // Invalid cursor
        }
        if (cell.type == Cell.TYPE_LARGE_SINGLE) {
            SingleLargeTileViewHolder item = (SingleLargeTileViewHolder) holder;
            ImageView cover_image = item.layout.findViewById(R.id.cover_image);
            // The placeholder is set before bindView because the holder may be recycled and still
            // show an earlier cover.
            cover_image.setImageResource(R.drawable.muslib_ic_nocover_big_drawable);
            cover_image.setScaleType(ImageView.ScaleType.CENTER);
            item.setPos(cell.idx1);
            cursor.moveToPosition(cell.idx1);
            bindView(item.layout, cursor);
        } else if (cell.type == Cell.TYPE_SMALL_DOUBLE) {
            DoubledSmallTileViewHolder item = (DoubledSmallTileViewHolder) holder;
            // Both halves are bound in turn, repositioning the shared cursor before each bindView.
            item.setPos(cell.idx1, cell.idx2);

            ImageView cover_image_1 = item.firstItemView.findViewById(R.id.cover_image);
            cover_image_1.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);
            cover_image_1.setScaleType(ImageView.ScaleType.CENTER);
            cursor.moveToPosition(cell.idx1);
            bindView(item.firstItemView, cursor);

            ImageView cover_image_2 = item.secondItemView.findViewById(R.id.cover_image);
            cover_image_2.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);
            cover_image_2.setScaleType(ImageView.ScaleType.CENTER);
            cursor.moveToPosition(cell.idx2);
            bindView(item.secondItemView, cursor);

        } else {
            SingleSmallTileViewHolder item = (SingleSmallTileViewHolder) holder;
            ImageView cover_image = item.layout.findViewById(R.id.cover_image);
            cover_image.setImageResource(R.drawable.muslib_ic_nocover_small_drawable);
            cover_image.setScaleType(ImageView.ScaleType.CENTER);

            RectangularFrameLayout artwork_wrap = item.layout.findViewById(R.id.cover_image_wrapper);
            // The coefficient is set on every bind, since only small single cells use this holder
            // type.
            artwork_wrap.setEdgeCoefficient(EDGE_COEFFICIENT);
            item.setPos(cell.idx1);
            cursor.moveToPosition(cell.idx1);
            bindView(item.layout, cursor);
        }
    }

    @Override
    public int getBubbleTextItemsCount() {
        // The count includes headers and footers, and counts a doubled cell once.
        return getItemCount();
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Cells are rebuilt only when the cursor has a first row; an empty cursor clears mCells and
        // a null cursor keeps the previous mCells.
        if (cursor != null && cursor.moveToFirst()) {
            ArrayList<Cell> array = new ArrayList<Cell>(cursor.getCount());
            // Only the first row is read for the average; the loop starts at row 1, so row 0 never
            // becomes a cell.
            int avg_count = cursor.getInt(cursor.getColumnIndex(AVG_COUNT));
            int first = 0;
            int last = 0;
            while (cursor.moveToNext()) {
                int count = cursor.getInt(cursor.getColumnIndex(COUNT));
                if (count >= avg_count) {
                    Cell c = new Cell();
                    array.add(c);
                    c.type = Cell.TYPE_LARGE_SINGLE;
                    c.idx1 = cursor.getPosition();
                    last++;


                    // An open double (idx2 still -1) keeps first pointing at it, so the next small
                    // row fills it even after large tiles were appended. For example, counts
                    // L,S,S,L,S,L,S,S on rows 1 to 8 yield L1, D(2,3), L4, D(5,7), L6 and then S8.
                    if (first < array.size() && (!(array.get(first).type == Cell.TYPE_SMALL_DOUBLE) || array.get(first).idx2 > -1)) {
                        first = last;
                    }
                } else {
                    Cell c;
                    // If first indexes an existing cell, that cell is the pending double: this row
                    // becomes its second half, and first moves past the end of the list.
                    if (first < array.size()) {
                        c = array.get(first);
                        c.idx2 = cursor.getPosition();
                        first = Math.max(array.size(), last);
                        last = first;
                    } else {
                        c = new Cell();
                        array.add(c);
                        c.idx1 = cursor.getPosition();
                        last = Math.max(first, last);
                    }

                    c.type = Cell.TYPE_SMALL_DOUBLE;


                }
            }
            // A double left with no second row when the rows run out is turned into a small
            // single, which is how S8 in the example above arises.
            if (first < array.size()) {

                Cell c = array.get(first);
                if (c.type == Cell.TYPE_SMALL_DOUBLE && c.idx2 == -1) {
                    c.type = Cell.TYPE_SMALL_SINGLE;
                }
            }
            mCells = array;
        } else if (cursor != null) {
            // A cursor with no rows clears the cells; a null cursor skips both branches and keeps
            // the old list.
            mCells = new ArrayList<>();
        }


        return super.swapCursor(cursor);

    }


    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            return viewType;
        } else {
            return mCells.get(position - mHeaders.size()).type;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == Cell.TYPE_SMALL_DOUBLE) {
            View itemLayoutView = mInflater.inflate(R.layout.grid_item_library_doubled, parent, false);
            return new DoubledSmallTileViewHolder(itemLayoutView);
        } else if (viewType == Cell.TYPE_LARGE_SINGLE) {
            View itemLayoutView = mInflater.inflate(R.layout.grid_item_library, parent, false);
            return new SingleLargeTileViewHolder(itemLayoutView);
        } else if (viewType == Cell.TYPE_SMALL_SINGLE) {
            View itemLayoutView = mInflater.inflate(R.layout.grid_item_library, parent, false);
            return new SingleSmallTileViewHolder(itemLayoutView);
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public int getItemCount() {
        // With no cursor, the count is 0 even if headers or footers are registered.
        if (getCursor() == null) {
            return 0;
        }
        return mCells.size() + mHeaders.size() + mFooters.size();
    }

    @Override
    public long getItemId(int position) {
        // The position is shifted by one before the base adapter resolves the id.
        return super.getItemId(position + 1);
    }

    /**
     * Animate item scale to provide click feedback emulation
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // A tile left shrunk by an earlier press is restored before the new one shrinks.
            if (mCurTouchingView != null) {
                dismissPressAnimation();
            }

            mCurTouchingView = v;

            // The 70 ms start delay means the shrink starts only after the press has lasted that
            // long.
            v.animate().scaleX(ITEM_ANIMATION_SCALE)
                    .scaleY(ITEM_ANIMATION_SCALE)
                    .setDuration(ITEM_ANIMATION_DURATION_PRESS)
                    .setStartDelay(ITEM_ANIMATION_DELAY_PRESS)
                    .start();
        }

        // Returning false leaves the event to the view, so click listeners still fire. Nothing
        // here reverses the shrink on release; it stays until dismissPressAnimation runs.
        return false;
    }

    public void dismissPressAnimation() {
        if (mCurTouchingView == null) {
            return;
        }

        final View v = mCurTouchingView;
        // Scales back to full size over 50 ms and forgets the view, so repeated calls do nothing.
        v.animate().scaleX(ITEM_ANIMATION_SCALE_INITIAL)
                .scaleY(ITEM_ANIMATION_SCALE_INITIAL)
                .setDuration(ITEM_ANIMATION_DURATION_RESET)
                .start();

        mCurTouchingView = null;
    }

}
