/*
 * Shows short text messages through one shared Toast. The Toast is created and styled once, with
 * centred white text and a custom background, and later calls only replace its text and duration.
 * Reusing it means a new message takes over the one on screen instead of queueing behind it.
 */
package biz.valnonix.mdplayer.misc;

import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;

public class ToastUtils {

    /**
     * Lazily created on the first makeToast call and reused for the life of the process.
     */
    private static Toast mMainToast = null;


    public static void makeToast(CharSequence pText) {
        final MDPlayerApplication application = MDPlayerApplication.getInstance();
        // The text gets the app's custom font spans before it is shown.
        SpannableString ss = CustomFontSpanner.getFontSpannedCharSequence(pText);

        if (mMainToast == null) {
            mMainToast = Toast.makeText(application, ss, Toast.LENGTH_SHORT);
            final TextView v = mMainToast.getView().findViewById(android.R.id.message);
            // Styling is applied only if the toast's view has a standard message TextView.
            if (v != null) {
                v.setGravity(Gravity.CENTER);
                v.setTextColor(ContextCompat.getColor(application, R.color.white));
                ((View) v.getParent()).setBackgroundResource(R.drawable.def_img_toast_bg);
            }
        } else {
            mMainToast.setText(ss);
            // The duration is reset because makeToastLong may have left the shared toast set to
            // long.
            mMainToast.setDuration(Toast.LENGTH_SHORT);
        }
        mMainToast.show();
    }

    /**
     * Goes through the short path first so the toast exists and holds the text, then switches it
     * to long.
     */
    public static void makeToastLong(CharSequence pText) {
        makeToast(pText);
        mMainToast.setDuration(Toast.LENGTH_LONG);
        mMainToast.show();
    }

    public static void makeToast(int pResId) {
        makeToast(MDPlayerApplication.getInstance().getResources().getString(pResId));
    }
}
