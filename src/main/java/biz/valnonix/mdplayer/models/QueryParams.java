package biz.valnonix.mdplayer.models;

import android.net.Uri;

/**
 * Arguments of a ContentResolver query. Selection, its arguments and the sort order may be null.
 */
public class QueryParams {
    private final Uri mContentUri;
    private final String mSelection;
    private final String[] mSelectionArgs;
    private final String mSortOrder;

    public QueryParams(Uri contentUri, String selection, String[] selectionArgs, String sortOrder) {
        mContentUri = contentUri;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    /**
     * Always null, so every column is returned.
     */
    public String[] getProjection() {
        return null;
    }

    public String getSelection() {
        return mSelection;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs;
    }

    public String getSortOrder() {
        return mSortOrder;
    }
}
