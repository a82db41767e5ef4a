/*
 * Lists hidden folder paths from a cursor as checkable rows that show the folder name and the full
 * path. A folder that is missing on disk is drawn with a warning icon and disabled labels. Checked
 * row ids live in one set, which checkbox clicks, setChecked and checkAll update and each bind
 * reads back. Subclasses learn of changes through onCheck.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import biz.valnonix.mdplayer.R;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class HiddenFoldersAdapter extends CursorRecyclerViewAdapter {

    private final HashSet<Long> mChecked = new HashSet<>();

    protected HiddenFoldersAdapter(Context context) {
        super(context, R.layout.list_item_settings_hidden);
    }

    @Override
    public void bindView(View view, Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String path = cursor.getString(cursor.getColumnIndex("path"));
        // The File is used only for the last path segment and for an existence check, which runs
        // on every bind.
        File hiddenFolderFile = new File(path);

        TextView mLabel1 = view.findViewById(R.id.label1);
        setTypeface(mLabel1, hiddenFolderFile.getName());

        TextView mLabel2 = view.findViewById(R.id.label2);

        setTypeface(mLabel2, path);

        final CheckBox check = view.findViewById(R.id.check);
        check.setTag(id);

        ImageView mTypeImage = view.findViewById(R.id.type_image);

        // An existing folder gets the normal icon, enabled labels and a non-clickable row. A
        // missing folder gets the warning icon and greyed labels, and the row itself becomes
        // clickable.
        if (hiddenFolderFile.exists()) {
            mTypeImage.setImageResource(R.drawable.btn_list_folder);

            mLabel1.setEnabled(true);
            mLabel2.setEnabled(true);
            view.setClickable(false);
        } else {
            mTypeImage.setImageResource(R.drawable.muslist_ic_folder_warning);

            mLabel1.setEnabled(false);
            mLabel2.setEnabled(false);
            view.setClickable(true);
        }

        checkMatchText(mLabel1);

        check.setChecked(mChecked.contains(id));
        // Update checks and labels
        check.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Long tag = (Long) v.getTag();

                // The box has already toggled when onClick runs, so isChecked gives the new state.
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
     * The query is quoted, so characters such as . or * match literally, and matching ignores
     * case; null or empty clears the filter. Rows are not refreshed here.
     */
    public void setSearchFilter(String searchQuery) {
        if (!TextUtils.isEmpty(searchQuery)) {
            mSearchPattern = Pattern.compile(Pattern.quote(searchQuery), Pattern.CASE_INSENSITIVE);
        } else {
            mSearchPattern = null;
        }
    }

    public void setChecked(Set<Long> checked) {
        mChecked.clear();

        if (checked != null) {
            mChecked.addAll(checked);
        }
    }

    public void checkAll() {
        // Computed before clearing: a full selection becomes empty, and any other state selects
        // every row's getItemId.
        boolean toCheck = !isAllChecked();

        mChecked.clear();

        for (int i = 0; i < getItemCount(); i++) {
            if (toCheck) {
                mChecked.add(getItemId(i));
            } else {
                mChecked.remove(getItemId(i));
            }
        }

        notifyDataSetChanged();

        onCheck();
    }

    public HashSet<Long> getChecked() {
        return mChecked;
    }

    public boolean isAllChecked() {
        // An empty list never counts as all checked, so checkAll on an empty list tries to select
        // and adds nothing.
        return mChecked.size() == getItemCount() && mChecked.size() != 0;
    }

    public abstract void onCheck();
}
