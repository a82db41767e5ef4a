/*
 * Lists library entries as checkable playlist rows for an edit mode, and keeps the checked row ids
 * in one set that outlives view recycling. Checkbox clicks, setChecked, checkAll and checkItem all
 * write to that set. Each bind reads the set back, and subclasses react to changes through
 * onCheck.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;

import java.util.HashSet;
import java.util.Set;

public abstract class EditModeLibraryMainAdapter extends AbstractListCursorAdapter {

    /**
     * Ids of the checked rows. bindView restores each checkbox from this set, so the set holds the
     * selection and the recycled CheckBox does not.
     */
    private final HashSet<Long> mChecked = new HashSet<>();

    protected EditModeLibraryMainAdapter(Context context) {
        super(context, R.layout.list_item_edit_mode_library_main);
    }

    @Override
    public void bindView(View view, Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));
        final String name = cursor.getString(cursor.getColumnIndex("name"));
        TextView mLabel1 = view.findViewById(R.id.label1);
        final CheckBox check = view.findViewById(R.id.check);
        ImageView mTypeImage = view.findViewById(R.id.type_image);
        mTypeImage.setImageResource(R.drawable.btn_list_playlist);

        setTypeface(mLabel1, name);

        // The checkbox tag holds the item id
        check.setTag(id);

        checkMatchText(mLabel1);

        // Initial checked state
        check.setChecked(mChecked.contains(id));

        // Update checks and labels
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long tag = (Long) v.getTag();

                // The CheckBox has already toggled itself when onClick runs, so isChecked gives
                // the new state to copy into the set.
                if (check.isChecked()) {
                    mChecked.add(tag);
                } else {
                    mChecked.remove(tag);
                }

                onCheck();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the whole selection, and null leaves it empty. This method neither calls onCheck
     * nor refreshes the rows.
     */
    public void setChecked(Set<Long> checked) {
        mChecked.clear();

        if (checked != null) {
            mChecked.addAll(checked);
        }
    }


    public void checkAll() {
        // Read before clearing, so this acts as a toggle: a full selection becomes empty, and any
        // other state selects every row. With zero rows, isAllChecked is false and toCheck is
        // true, but the loop adds nothing.
        boolean toCheck = !isAllChecked();

        mChecked.clear();

        for (int i = 0; i < getItemCount(); i++) {
            checkItem(i, toCheck);
        }

        notifyDataSetChanged();
        onCheck();
    }


    /**
     * Changes one row's id without calling onCheck or notifyDataSetChanged, so callers refresh
     * afterwards, as checkAll does.
     */
    public void checkItem(int position, boolean checked) {
        long itemId = getItemId(position);

        if (checked) {
            mChecked.add(itemId);
        } else {
            mChecked.remove(itemId);
        }
    }

    /**
     * Returns the live set, so changes a caller makes show up in later binds.
     */
    public HashSet<Long> getChecked() {
        return mChecked;
    }

    public boolean isAllChecked() {
        return mChecked.size() == getItemCount() && mChecked.size() != 0;
    }

    public abstract void onCheck();
}
