/*
 * Backs a drive-mode grid of large tiles from a cursor by mapping each adapter position to a
 * cursor row through a list of cells that swapCursor rebuilds. onBindViewHolder resets the cover
 * to a placeholder, tags the tile with its cursor row, moves the cursor to that row and hands off
 * to the subclass's bindView. Every tile uses the adapter as its touch listener: a press shrinks
 * the tile, and dismissPressAnimation grows it back and forgets the view that was pressed last.
 */
package biz.valnonix.mdplayer.adapters.drivemode;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;

import java.util.ArrayList;

public abstract class DriveModeAbstractGridAdapter extends CursorRecyclerViewAdapter implements View.OnTouchListener {

    /**
     * A press waits 70 ms and then shrinks the tile over 180 ms to 93% of its size; the reset back
     * to scale 1 takes 50 ms.
     */
    private static final int ITEM_ANIMATION_DELAY_PRESS = 70;
    private static final int ITEM_ANIMATION_DURATION_PRESS = 180;
    private static final int ITEM_ANIMATION_DURATION_RESET = 50;
    private static final float ITEM_ANIMATION_SCALE_INITIAL = 1;
    private static final float ITEM_ANIMATION_SCALE = 0.93f;

    /**
     * Label background colours shared with subclasses: two defaults used when the palette has no
     * vibrant colour, and one for tiles without artwork.
     */
    final int mDefColor1;
    final int mDefColor2;
    final int mNoCoverColor;

    /**
     * The view pressed last; set on ACTION_DOWN and cleared by dismissPressAnimation.
     */
    private View mCurTouchingView;
    /**
     * One cell per adapter position, whose idx1 is the cursor row to bind; swapCursor replaces the
     * whole list.
     */
    private ArrayList<Cell> mCells = new ArrayList<>();

    DriveModeAbstractGridAdapter(Context context) {
        super(context, R.layout.grid_item_library_drivemode);
        mDefColor1 = ContextCompat.getColor(context, R.color.black_transparent_50);
        mDefColor2 = ContextCompat.getColor(context, R.color.black_transparent_60);
        mNoCoverColor = ContextCompat.getColor(context, R.color.no_cover_label_background);
    }

    @Override
    public CursorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only TYPE_LARGE_SINGLE gets a holder; any other view type returns null.
        if (viewType != Cell.TYPE_LARGE_SINGLE) {
            return null;
        }
        View layout = mInflater.inflate(R.layout.grid_item_library_drivemode, parent, false);
        return new SingleLargeTileViewHolder(layout);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Position 0 binds cursor row 1, because cells start at the second row.
        Cell c = mCells.get(position);
        Cursor cursor = getCursor();
        SingleLargeTileViewHolder h = (SingleLargeTileViewHolder) holder;
        ImageView image = h.layout.findViewById(R.id.cover_image);
        // The placeholder is set before binding, so a recycled tile does not keep the previous
        // item's cover while artwork loads.
        image.setImageResource(R.drawable.muslib_ic_nocover_big_drawable);
        image.setScaleType(ImageView.ScaleType.CENTER);
        // The tile's tag holds the cursor row, not the adapter position.
        h.setPos(c.idx1);
        // bindView reads whichever row the cursor is on, so the cursor must be moved here first.
        cursor.moveToPosition(c.idx1);
        bindView(h.layout, cursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A null or empty cursor clears mCells before the superclass swap happens.
        if (newCursor!= null && newCursor.moveToFirst()) {
            ArrayList<Cell> newCells = new ArrayList<>(newCursor.getCount());
            // cells are built starting from the second cursor row
            while (newCursor.moveToNext()) {
                // For example, a 4-row cursor yields 3 cells with idx1 set to 1, 2 and 3.
                Cell c = new Cell();
                newCells.add(c);
                c.type = Cell.TYPE_LARGE_SINGLE;
                c.idx1 = newCursor.getPosition();
            }
            mCells = newCells;
        } else {
            mCells = new ArrayList<>();
        }
        // mCells is replaced before the superclass swap, so getItemCount already matches the new
        // cursor when that swap runs.
        return super.swapCursor(newCursor);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN starts the shrink; up and cancel events are ignored here, so the tile
        // stays reduced until dismissPressAnimation runs.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mCurTouchingView = v;
            v.animate().scaleX(ITEM_ANIMATION_SCALE).scaleY(ITEM_ANIMATION_SCALE)
                    .setDuration(ITEM_ANIMATION_DURATION_PRESS)
                    .setStartDelay(ITEM_ANIMATION_DELAY_PRESS)
                    .start();
        }
        // Returning false leaves the event unconsumed, so the view's own click and touch handling
        // still runs.
        return false;
    }

    public void dismissPressAnimation() {
        // Does nothing when no view is pressed; clearing the field makes a second call do nothing
        // as well.
        if (mCurTouchingView != null) {
            mCurTouchingView.animate().scaleX(ITEM_ANIMATION_SCALE_INITIAL).scaleY(ITEM_ANIMATION_SCALE_INITIAL)
                    .setDuration(ITEM_ANIMATION_DURATION_RESET)
                    .start();
            mCurTouchingView = null;
        }
    }

    @Override
    public int getItemCount() {
        // One less than the cursor's row count, or zero for a null or empty cursor.
        return mCells.size();
    }

    @Override
    public long getItemId(int position) {
        // Position 0 reports -1; other positions ask the superclass for position + 1, so position
        // 2 returns the superclass id for 3.
        if (position == 0) {
            return -1;
        } else {
            return super.getItemId(position + 1);
        }
    }

    /**
     * The binding record for one adapter position; idx1 stays -1 until swapCursor assigns a row.
     */
    class Cell {
        static final int TYPE_LARGE_SINGLE = 0;

        int type = TYPE_LARGE_SINGLE;
        int idx1 = -1;
    }

    class SingleLargeTileViewHolder extends CursorViewHolder {

        /**
         * Registering the adapter as the touch listener here is what gives every created tile the
         * press animation.
         */
        SingleLargeTileViewHolder(View layout) {
            super(layout);
            layout.setOnTouchListener(DriveModeAbstractGridAdapter.this);
        }

        public void setPos(int position) {
            layout.setTag(position);
        }
    }
}
