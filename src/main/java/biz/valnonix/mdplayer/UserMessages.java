package biz.valnonix.mdplayer;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages shown on the watch. A null context (a detached fragment) shows nothing.
 */
public class UserMessages {

    public static void showPlaylistEmpty(Context context) {
        show(context, R.string.playlist_empty);
    }

    public static void showPlaylistStartError(Context context) {
        show(context, R.string.playlist_start_error);
    }

    private static void show(Context context, int resId) {
        if (context != null) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        }
    }
}
