/*
 * Lists folders for choosing source folders in a RecyclerView, with an optional "go up" row in
 * front. Subclasses mark each folder through getHighlight and react to checkbox taps through
 * onCheckClick. The adapter turns each Highlight into checkbox state, folder icon and row
 * enablement. The row click listener is copied when each ViewHolder is built, so
 * setOnClickListener has to be called before rows are created. setFolders and setUpButtonEnabled
 * change what getItemCount and getItem report for every position.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.views.HalfCheckableCheckBox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AddSourceFolderAdapter
        extends RecyclerView.Adapter<AddSourceFolderAdapter.ViewHolder> {
    private final int mLayout;
    private final LayoutInflater mInflater;
    /**
     * Holds the list passed to setFolders, by reference; it starts empty so getItemCount works
     * before any list is set.
     */
    private       List<File>     mFolders = new ArrayList<>();
    /**
     * When true, position 0 is the synthetic go-up row and every folder sits one position later.
     */
    private       boolean        mUpButtonEnabled;
    private       View.OnClickListener mOnClickListener;
    private final Context                mContext;

    protected AddSourceFolderAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLayout = R.layout.list_item_settings_folder;
    }
    /**
     * Only ViewHolders built after this call get the listener, because the ViewHolder constructor
     * reads the field once.
     */
    public void setOnClickListener(View.OnClickListener listener) { mOnClickListener = listener; }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View result = mInflater.inflate(mLayout, parent, false);
        return new ViewHolder(result);
    }

    @Override
    public void onBindViewHolder(AddSourceFolderAdapter.ViewHolder holder, final int position) {
        View              layout    = holder.layout;
        File              item      = getItem(position);
        String            label     = StorageUtils.getCustomStorageName(item);
        final TextView    label1    = layout.findViewById(R.id.label1);
        final ImageView   typeImage = layout.findViewById(R.id.type_image);
        final HalfCheckableCheckBox check     = layout.findViewById(R.id.check);
        // Each branch below resets visibility, tap handler, clickable and enabled state, since
        // recycled rows keep whatever the previous bind left.
        check.setButtonDrawable(R.drawable.btn_checkbox);

        // storages without a custom name are shown by their folder name
        if (TextUtils.isEmpty(label)) {
            label = item.getName();
        }
        label1.setText(label);
        CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, label1);
        // The go-up row has no checkbox, and its handler is cleared so a recycled row cannot
        // report a tap for another item.
        if (position == 0 && mUpButtonEnabled) {
            typeImage.setImageResource(R.drawable.btn_level_up);
            check.setVisibility(View.GONE);
            check.setOnClickListener(null);
            layout.setClickable(true);
            label1.setEnabled(true);
        } else {
            final Highlight highlight = getHighlight(getItem(position));
                    // After the subclass handles the tap, the row is rebound so it redraws from
                    // the new getHighlight result.
                    check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCheckClick(getItem(position), check.isChecked());
                    notifyItemChanged(position);
                }
            });
            check.setVisibility(View.VISIBLE);
            typeImage.setImageResource(highlight == Highlight.fully
                                       ? R.drawable.muslist_ic_folder_selected
                                       : R.drawable.btn_list_folder);

            switch (highlight) {
                case none:
                    check.setChecked(false);
                    layout.setClickable(true);
                    label1.setEnabled(true);
                    break;
                // A fully selected folder shows the selected icon, its label is greyed and its row
                // stops taking clicks.
                case fully:
                    check.setChecked(true);
                    layout.setClickable(false);
                    label1.setEnabled(false);
                    break;
                case partial:
                    check.setHalfChecked(true);
                    layout.setClickable(true);
                    label1.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * No observer is notified here, so the new list appears only once the RecyclerView is told of
     * the change.
     */
    public void setFolders(List<File> folders) { mFolders = folders; }

    @Override
    public int getItemCount() {
        // For example, three folders with the up row gives 4, and an empty list with the up row
        // still gives 1 so the user can go up.
        if (mFolders.size() == 0 && mUpButtonEnabled) {
            return 1;
        } else if (mFolders.size() == 0) {
            return 0;
        } else if (mFolders.size() != 0 && mUpButtonEnabled == true) {
            return mFolders.size() + 1;
        } else {
            return mFolders.size();
        }
    }

    /**
     * With the up row on, position 0 yields a File named by the go-up label and position 3 maps to
     * mFolders.get(2).
     */
    public File getItem(int position) {
        if (position == 0 && mUpButtonEnabled) {
            return new File(mContext.getString(R.string.go_up_label));
        } else if (position != 0 && mUpButtonEnabled) {
            return mFolders.get(position - 1);
        }
        return mFolders.get(position);
    }

    public boolean isUpButtonEnabled() { return mUpButtonEnabled; }
    public void setUpButtonEnabled(boolean upButtonEnabled) { mUpButtonEnabled = upButtonEnabled; }
    public abstract void onCheckClick(File selectedFile, boolean check);
    public abstract Highlight getHighlight(File selectedFile);

    /**
     * none leaves the box unchecked, fully checks it and locks the row, and partial shows the
     * half-checked state.
     */
    public enum Highlight { none, fully, partial; }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View layout;

        public ViewHolder(View layout) {
            super(layout);
            this.layout = layout;
            layout.setOnClickListener(mOnClickListener);
        }
    }
}
