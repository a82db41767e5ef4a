/*
 * Runs a query through AsyncQueryHandler and hands the finished cursor to the listener given at
 * construction; the token and cookie are dropped, and the cursor is not closed here.
 */
package biz.valnonix.mdplayer.playback;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

public class PreviewPlaybackQueryHandler extends AsyncQueryHandler {

    private OnQueryCompleteListener mListener;

    private PreviewPlaybackQueryHandler(ContentResolver cr) {
        super(cr);
    }

    public PreviewPlaybackQueryHandler(ContentResolver cr, OnQueryCompleteListener listener) {
        this(cr);
        mListener = listener;
    }


    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        mListener.onQueryComplete(cursor);
    }

    public interface OnQueryCompleteListener {
        public void onQueryComplete(Cursor cursor);
    }
}
