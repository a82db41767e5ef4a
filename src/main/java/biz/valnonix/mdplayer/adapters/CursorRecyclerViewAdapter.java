/*
 * Serves as the base RecyclerView adapter that shows the rows of a swapped-in Cursor between a
 * list of header views and a list of footer views. It gives stable ids from the cursor's _id
 * column. Subclasses implement bindView, which onBindViewHolder calls after moving the cursor to
 * the row. Selection is held as a set of row ids rather than positions: clicks and queries convert
 * positions to ids through getItemId, and ids back to positions by scanning the cursor. The same
 * cursor also feeds the fast scroller's bubble letters, and checkMatchText colours the first
 * search match in a text view.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.ui.views.RecyclerViewFastScroller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CursorRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements RecyclerViewFastScroller.BubbleTextGetter {

    private static final String TAG = CursorRecyclerViewAdapter.class.getSimpleName();

    /**
     * Returned by getTextToShowInBubble whenever no letter can be derived for a position.
     */
    private static final String BUBBLE_TEXT_ERROR = "#";

    /**
     * Choice modes chosen with setChoiceMode. The default, CHOICE_MODE_NONE, leaves the selection
     * unchanged on clicks and makes every id read as unchecked.
     */
    public static final int CHOICE_MODE_SINGLE = 1;

    public static final int CHOICE_MODE_MULTIPLE = 2;

    static final int CHOICE_MODE_NONE = 0;

    /**
     * View types; onCreateViewHolder builds a plain FrameLayout holder for any type other than
     * TYPE_ITEM.
     */
    static final int TYPE_HEADER = 1;

    static final int TYPE_FOOTER = 2;

    private static final int TYPE_ITEM = 0;

    private Cursor mCursor;
    /**
     * False when there is no cursor or after the cursor reported invalidation; getItemCount then
     * counts only headers and footers.
     */
    private boolean mDataValid;
    /**
     * Index of the _id column in the current cursor, or -1 without one.
     */
    private int mRowIdColumn;

    /**
     * Headers fill the first positions and footers the last ones, each in list order.
     */
    final List<View> mHeaders = new ArrayList<>();
    final List<View> mFooters = new ArrayList<>();

    private View.OnClickListener mOnClickListener;

    final int mSearchHighColor;

    /**
     * Null disables search highlighting in checkMatchText.
     */
    Pattern mSearchPattern;

    private String mIndexerDatabaseColumnName;

    private boolean indexerEnabled;
    private static final String ID = "_id";
    private View.OnLongClickListener mOnLongClickListener;

    /**
     * Its onChange does nothing, so content changes on the cursor do not refresh the list by
     * themselves; refreshes come from the data set observer.
     */
    private class NotifyingContentObserver extends ContentObserver {

        public NotifyingContentObserver() {
            super(new Handler());
        }

        @SuppressWarnings("BooleanMethodIsAlwaysInverted")
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
        }
    }

    /**
     * Follows requery and invalidation of the current cursor, flipping mDataValid and rebinding
     * every item.
     */
    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
            //There is no notifyDataSetInvalidated() method in RecyclerView.Adapter
        }
    }

    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder {
        /**
         * The item view is always a FrameLayout created in onCreateViewHolder, into which the
         * actual header or footer view is placed at bind time.
         */
        final FrameLayout base;

        public HeaderFooterViewHolder(View itemView) {
            super(itemView);
            base = (FrameLayout) itemView;
        }
    }


    public class CursorViewHolder extends RecyclerView.ViewHolder {
        public final View layout;

        public CursorViewHolder(View layout) {
            super(layout);
            this.layout = layout;
            setListeners(layout);
        }

        /**
         * Selection changes only for Checkable layouts, and it happens before the client's
         * listener runs, so the listener sees the updated selection.
         */
        void setListeners(View layout) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v instanceof Checkable) {
                        if (mChoiceMode == CHOICE_MODE_MULTIPLE) {
                            togglePositionSelection(getAdapterPosition());
                        } else if (mChoiceMode == CHOICE_MODE_SINGLE) {
                            setItemPositionChecked(getAdapterPosition());
                        }
                    }
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(v);
                    }
                }
            });
            // The long-click listener is read when the holder is created, so
            // setOnLongClickListener affects only holders made afterwards; the click listener is
            // read at click time.
            layout.setOnLongClickListener(mOnLongClickListener);
        }
    }

    private int mChoiceMode;
    /**
     * Holds row ids. HashSet iteration order is unspecified, and that order decides the order of
     * getCheckedItemIds and which id getCheckedItemPosition reports.
     */
    private final Set<Long> mSelectedItems = new HashSet<>();

    public CursorRecyclerViewAdapter(Context context, int layout) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = layout;
        mChoiceMode = CHOICE_MODE_NONE;
        mSearchHighColor = ContextCompat.getColor(context, R.color.search_highlight);
        indexerEnabled = false;
        // RecyclerView refuses to change stable ids once observers are registered, so this has to
        // happen in the constructor; getItemId keeps ids stable by using the row's _id.
        setHasStableIds(true);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        mOnLongClickListener = onLongClickListener;
    }

    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
    }

    /**
     * Layout resource inflated for each cursor row.
     */
    int mLayout;
    protected LayoutInflater mInflater;

    private final DataSetObserver mDataSetObserver = new NotifyingDataSetObserver();
    private final ContentObserver mContentObserver = new NotifyingContentObserver();

    public abstract void bindView(View view, Cursor cursor);

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        // Example: 10 rows, no headers and 2 footers give 12 items, with the footers at positions
        // 10 and 11.
        final int cursorCount;
        if ((mDataValid && mCursor != null)) {
            cursorCount = mCursor.getCount() + mHeaders.size(); // add also header count
        } else {
            cursorCount = mHeaders.size();
        }
        return cursorCount + mFooters.size();
    }

    @Override
    public long getItemId(int position) {
        // The position indexes the cursor directly (a header takes the place of row 0, which the
        // subclasses never show) and moves it as a side effect. Header positions and positions
        // without a valid row get ids far below any row id.
        if (position >= mHeaders.size() && mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        // Header 0 gets Long.MIN_VALUE and position 5 without data gets Long.MIN_VALUE + 5, so the
        // ids differ per position.
        return Long.MIN_VALUE + position;
    }

    ///////////////////////////////////////////////////////////////////////////
    // FAST SCROLLING SUPPORT
    ///////////////////////////////////////////////////////////////////////////

    public void setIndexerEnabled(boolean indexerEnabled) {
        this.indexerEnabled = indexerEnabled;
    }

    public void setIndexerDatabaseColumnName(String indexerDatabaseColumnName) {
        mIndexerDatabaseColumnName = indexerDatabaseColumnName;
    }

    boolean isDataValid() {
        return mDataValid;
    }

    /**
     * Takes pos as a cursor position, moves the shared cursor there and returns the first
     * character of the indexer column in upper case; for example "abbey road" gives "A". A missing
     * cursor, column name, column or value, or an out-of-range pos, gives "#".
     */
    @Override
    public String getTextToShowInBubble(int pos) {
        final Cursor cursor = getCursor();
        if (cursor == null || mIndexerDatabaseColumnName == null || pos < 0 || pos >= cursor.getCount()) {
            return BUBBLE_TEXT_ERROR;
        }
        cursor.moveToPosition(pos);
        final int columnIndex = cursor.getColumnIndex(mIndexerDatabaseColumnName);
        if (columnIndex == -1) {
            return BUBBLE_TEXT_ERROR;
        }
        final String indexerString = getCursor().getString(columnIndex);
        if (TextUtils.isEmpty(indexerString)) {
            return BUBBLE_TEXT_ERROR;
        }
        String fixedIndexerString = indexerString.length() > 1 ? indexerString.substring(0, 1) : indexerString;
        return fixedIndexerString.toUpperCase();
    }

    /**
     * @return Return value depending on {@link #mCursor} and its validity
     * @see #isBubbleEnabled()
     */
    @Override
    public int getBubbleTextItemsCount() {
        // Counts cursor rows only, leaving out headers and footers.
        if (mCursor != null && mDataValid) {
            return mCursor.getCount();
        }
        return 0;
    }

    /**
     * @return Return value depending on {@link #indexerEnabled}
     */
    @Override
    public boolean isBubbleEnabled() {
        return indexerEnabled;
    }

    ///////////////////////////////////////////////////////////////////////////
    // END OF FAST SCROLLING SUPPORT
    ///////////////////////////////////////////////////////////////////////////
    /*      RecyclerView.Adapter - Methods          */

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_ITEM) { // Cursor item
            // Inflated against the parent for its layout params but not attached, because
            // RecyclerView attaches it itself.
            final View view = mInflater.inflate(mLayout, viewGroup, false);
            return new CursorViewHolder(view);
        } else { // Header & Footer
            // An empty placeholder; the header or footer view goes in during binding, so any such
            // holder can carry any header or footer of its type.
            FrameLayout baseLayout = new FrameLayout(viewGroup.getContext());
            baseLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new HeaderFooterViewHolder(baseLayout);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position < mHeaders.size()) { // Header placeholder
            final View vHeader = mHeaders.get(position);
            bindHeaderFooter((HeaderFooterViewHolder) holder, vHeader);
        } else if (position >= getItemCount() - mFooters.size()) { // Footer placeholder
            // Example: 12 items with 2 footers put position 11 at footer index 11 - 10 = 1.
            final View vFooter = mFooters.get(position - (getItemCount() - mFooters.size()));
            bindHeaderFooter((HeaderFooterViewHolder) holder, vFooter);
        } else { // Cursor item
            // A row position with invalid data, or a cursor that cannot reach the position, is
            // treated as a programming error.
            if (!mDataValid) {
                throw new IllegalStateException("This should only be called when the cursor is valid");
            }
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("Couldn't move cursor to position " + position);
            }
            CursorViewHolder holderCheckable = (CursorViewHolder) holder;
            // The checked state comes from the id selection and is applied before bindView, so the
            // subclass binds an already checked or unchecked view.
            if (holderCheckable.layout instanceof Checkable) {
                ((Checkable) holderCheckable.layout).setChecked(isItemPositionChecked(position));
            }
            bindView(holderCheckable.layout, mCursor);
        }
    }

    private void bindHeaderFooter(HeaderFooterViewHolder holder, View headerFooterView) { // Header & Footer
        // Full span keeps a header or footer across all columns of a staggered grid; these params
        // extend RecyclerView.LayoutParams, so other layout managers accept them too.
        StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT, StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setFullSpan(true);
        holder.itemView.setLayoutParams(layoutParams);

        // A view can have only one parent, so it is first detached from whichever holder showed it
        // before; addView would otherwise throw IllegalStateException.
        holder.base.removeAllViews();
        if (headerFooterView.getParent() != null)
            ((ViewGroup) headerFooterView.getParent()).removeView(headerFooterView);
        holder.base.addView(headerFooterView);
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same split as onBindViewHolder, so each type matches the holder built for it.
        if (position < mHeaders.size()) {
            return TYPE_HEADER;
        } else if (position >= getItemCount() - mFooters.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    /**
     * Swap in a new Cursor. The previously set Cursor is <em>not</em> closed.
     *
     * @param newCursor The new cursor to be used.
     * @return Returns the newly set Cursor, or null if there is none.
     * If the given new Cursor is the same instance as the previously set
     * Cursor, null is returned.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            if (mDataSetObserver != null) {
                oldCursor.unregisterDataSetObserver(mDataSetObserver);
            }
            if (mContentObserver != null) {
                oldCursor.unregisterContentObserver(mContentObserver);
            }
        }
        mCursor = newCursor;
        if (mCursor != null) {
            // Registering an observer that is already registered throws IllegalStateException;
            // that is logged, the list refreshed, and the swap goes on.
            boolean isIllegalStateException = false;
            try {
                if (mDataSetObserver != null) {
                    mCursor.registerDataSetObserver(mDataSetObserver);
                }
                if (mContentObserver != null) {
                    mCursor.registerContentObserver(mContentObserver);
                }
            } catch (IllegalStateException e) {
                isIllegalStateException = true;
                Logger.w(TAG, e);
            }
            if (isIllegalStateException) {
                notifyDataSetChanged();
            }
            // A cursor without an _id column throws IllegalArgumentException here, after mCursor
            // has already been replaced and observers registered.
            mRowIdColumn = newCursor.getColumnIndexOrThrow(ID);
            mDataValid = true;
            // notify the observers about the new cursor
            notifyDataSetChanged();
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
            // notify the observers about the lack of a data set
            notifyDataSetChanged();
            //There is no notifyDataSetInvalidated() method in RecyclerView.Adapter
        }
        return mCursor;
    }

    public void addHeader(View header) {
        // A header already in the list is ignored; a new one is announced at the end of the header
        // block.
        if (!mHeaders.contains(header)) {
            mHeaders.add(header);
            notifyItemInserted(mHeaders.size() - 1);
        }
    }

    public void removeAllHeaders() {
        int size = mHeaders.size();
        mHeaders.clear();
        // Announces the removed range as positions 0 to size - 1; with no headers the range is
        // empty.
        notifyItemRangeRemoved(0, size);
    }
    /*      End of RecyclerView.Adapter - Methods          */
 /*======================================================================================*/
    /*      Items multiple select methods           */

    /**
     * Toggle item select/deselect feature
     */
    private void toggleSelection(long id) {
        // Checking and unchecking flip by id. The changed row is found by scanning the cursor,
        // whose position is also the adapter position because rows are indexed directly.
        if (mSelectedItems.contains(id)) {
            mSelectedItems.remove(id);
        } else {
            mSelectedItems.add(id);
        }
        notifyItemChanged(getItemPosition(id));
    }

    public void setItemChecked(long id, boolean checked) {
        // Ignored outside multiple mode; otherwise the whole list is rebound.
        if (mChoiceMode == CHOICE_MODE_MULTIPLE) {
            if (checked) {
                mSelectedItems.add(id);
            } else {
                mSelectedItems.remove(id);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Adds list of Long values to {@link #mSelectedItems};
     *
     * @param tracks who simply will be added
     */
    public void addSelectedTracks(List<Long> tracks) {
        // Neither this method nor removeUnselectedTracks checks the choice mode or notifies, so
        // visible rows show the change only when rebound.
        mSelectedItems.addAll(tracks);
    }

    /**
     * Removes list of Long values from {@link #mSelectedItems};
     *
     * @param tracks who simply will be removed
     */
    public void removeUnselectedTracks(List<Long> tracks) {
        mSelectedItems.removeAll(tracks);
    }

    /**
     * Set only single item checked
     */
    private void setItemChecked(long id) {
        // Only in single mode. Every previously selected id is removed through the iterator,
        // avoiding ConcurrentModificationException, and its row is refreshed before the new id is
        // added.
        if (mChoiceMode == CHOICE_MODE_SINGLE) {
            Iterator<Long> iterator = mSelectedItems.iterator();
            while (iterator.hasNext()) {
                long itemId = iterator.next();
                iterator.remove();
                notifyItemChanged(getItemPosition(itemId));
            }
            mSelectedItems.add(id);
            notifyItemChanged(getItemPosition(id));
        }
    }

    /**
     * Check is current item checked
     */
    private boolean isItemChecked(long id) {
        // Ids added with addSelectedTracks still read as unchecked while the mode is
        // CHOICE_MODE_NONE.
        return (mChoiceMode == CHOICE_MODE_MULTIPLE || mChoiceMode == CHOICE_MODE_SINGLE) && mSelectedItems.contains(id);
    }

    private void togglePositionSelection(int position) {
        toggleSelection(getItemId(position));
    }

    public void setItemPositionChecked(int position, boolean checked) {
        final long id = getItemId(position);
        setItemChecked(id, checked);
    }

    public void setItemPositionChecked(int position) {
        final long id = getItemId(position);
        setItemChecked(id);
    }

    public boolean isItemPositionChecked(int position) {
        return isItemChecked(getItemId(position));
    }

    public int getCheckedItemPosition() {
        // Returns -1 outside single mode, with nothing selected, or when the selected id is no
        // longer in the cursor.
        if (mChoiceMode == CHOICE_MODE_SINGLE) {
            Iterator<Long> iterator = mSelectedItems.iterator();
            if (iterator.hasNext()) {
                Long id = iterator.next();
                return getItemPosition(id);
            }
        }
        return -1;
    }

    public long[] getCheckedItemIds() {
        long ids[] = new long[mSelectedItems.size()];
        final Iterator<Long> iterator = mSelectedItems.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            ids[i++] = iterator.next();
        }
        return ids;
    }

    /**
     * Restore item position from its ID
     *
     * @param itemId selected item ID
     * @return position of selected item, -1 if {@link #mCursor} is null or the ID is not found.
     */
    int getItemPosition(long itemId) {
        if (mCursor == null) {
            return -1;
        }
        // Linear scan that leaves the cursor moved; with row ids 7, 3, 9, looking up 3 returns
        // position 1.
        if (mCursor.moveToFirst()) {
            do {
                final long id = mCursor.getLong(mRowIdColumn);
                if (id == itemId) {
                    return mCursor.getPosition();
                }
            } while (mCursor.moveToNext());
        }
        return -1;
    }
    /*      End of items multiple select methods           */
 /*======================================================================================*/

    void setTypeface(TextView textView, String text) {
        textView.setText(text);
    }

    void checkMatchText(TextView textView) {
        // Only the first match is highlighted: the match gets mSearchHighColor and the text before
        // and after it gets the font span.
        if (mSearchPattern == null) return;
        final CharSequence text = textView.getText();
        if (TextUtils.isEmpty(text)) return;
        final Matcher matcher = mSearchPattern.matcher(text);
        if (matcher.find()) {
            final int groupStart = matcher.start();
            final int groupEnd = matcher.end();
            // Spans already on the text, such as a font span set by a subclass, carry over into
            // the copy.
            final SpannableString sb = new SpannableString(text);
            // Example: pattern "lo" on "Hello" finds 3 to 5, so the font covers "Hel" and the
            // empty tail, and the colour covers "lo".
            CustomFontSpanner.setFontSpan(sb, 0, matcher.start());
            sb.setSpan(new ForegroundColorSpan(mSearchHighColor), groupStart, groupEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            CustomFontSpanner.setFontSpan(sb, groupEnd, sb.length());
            textView.setText(sb, TextView.BufferType.SPANNABLE);
        }
    }
}
