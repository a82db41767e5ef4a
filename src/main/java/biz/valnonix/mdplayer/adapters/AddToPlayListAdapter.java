/*
 * Shows playlists from a cursor as checkable rows, preceded by one fixed row that offers creating
 * a new playlist. Because that extra row sits at adapter position 0, the item count, item ids,
 * id-to-position lookups and cursor moves are all shifted by one against the cursor.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;

public class AddToPlayListAdapter extends AbstractListCursorAdapter {
    private final String mCreatePlaylistLabel;
    public AddToPlayListAdapter(Context context) {
        super(context, R.layout.list_item_library_checkable_radio);
        mCreatePlaylistLabel = context.getString(R.string.add_to_new_playlist);
    }

    @Override
    public void bindView(View view, Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndex("name"));
        TextView label = view.findViewById(R.id.label1);
        ImageView typeImage = view.findViewById(R.id.type_image);
        setTypeface(label, name);
        typeImage.setImageResource(R.drawable.btn_list_playlist);
    }

    // the first item is the "create playlist" entry, not backed by the cursor
    @Override
    public int getItemCount() { return super.getItemCount() + 1; }

    /**
     * Position 0 has no cursor row, so it gets -1, and position 3 reports the id of cursor row 2.
     */
    @Override
    public long getItemId(int position) {
        if (position == 0) {
            return -1;
        } else {
            return super.getItemId(position - 1);
        }
    }

    @Override
    protected int getItemPosition(long id) {
        // A cursor row found at 4 is adapter position 5, matching the shift in getItemId.
        return super.getItemPosition(id) + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CursorRecyclerViewAdapter.CursorViewHolder vh =
                (CursorRecyclerViewAdapter.CursorViewHolder) holder;
        View check = vh.layout.findViewById(R.id.check);
        // The create row hides its checkbox and draws its own label and icon instead of reading
        // the cursor.
        if (position == 0) {
            TextView label = vh.layout.findViewById(R.id.label1);
            ImageView typeImage = vh.layout.findViewById(R.id.type_image);
            label.setText(mCreatePlaylistLabel);
            CustomFontSpanner
                    .setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, label);
            typeImage.setImageResource(R.drawable.btn_add_list_view_settings);
            check.setVisibility(View.GONE);
        } else {
            // Checked state is looked up by adapter position, not by cursor row.
            if (vh.layout instanceof Checkable) {
                ((Checkable) vh.layout).setChecked(isItemPositionChecked(position));
            }
            if (!getCursor().moveToPosition(position - 1)) {
                throw new IllegalStateException("\u0421ouldn't move cursor to position " + position);
            }
            check.setVisibility(View.VISIBLE);
            bindView(vh.layout, getCursor());
        }
    }
}
