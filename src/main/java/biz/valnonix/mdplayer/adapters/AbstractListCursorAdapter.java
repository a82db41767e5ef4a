/*
 * Base list adapter that picks the row layout and holds a case-insensitive search filter.
 */
package biz.valnonix.mdplayer.adapters;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;

import java.util.regex.Pattern;

public abstract class AbstractListCursorAdapter extends CursorRecyclerViewAdapter  {

    MDPlayerPreferences.TrackDisplayOption mTrackDisplayOption;

    AbstractListCursorAdapter(Context context) {
        this(context, R.layout.list_item_library);
    }

    protected AbstractListCursorAdapter(Context context, int itemLayoutId) {
        super(context, itemLayoutId);
    }

    public void setSearchFilter(@Nullable final String pattern) {
        // Pattern.quote makes the text match literally, so "a.b" matches only "a.b", in any case.
        // A null or empty pattern clears the filter.
        if (!TextUtils.isEmpty(pattern)) {
            mSearchPattern = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE);
        } else {
            mSearchPattern = null;
        }
    }

}
