/*
 * Checkable library list adapter whose item ids are simply adapter positions, so getItemId and
 * getItemPosition undo each other for any position that fits in an int.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;

import biz.valnonix.mdplayer.R;

public abstract class PositionIdCheckableListAdapter extends AbstractCheckableListAdapter {

    PositionIdCheckableListAdapter(Context context) {
        super(context, R.layout.list_item_library_checkable);
    }

    @Override
    protected int getItemPosition(long id) {
        return (int) id;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }
}
