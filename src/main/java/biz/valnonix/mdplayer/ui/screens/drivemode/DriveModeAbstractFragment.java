/*
 * Base for the drive-mode grid screens: it holds the grid adapter, toolbar and column counts that
 * subclasses set up, and it handles the drive-mode menu. The keep-screen action flips a stored
 * preference and the window's keep-screen-on flag together. The close action marks drive mode off
 * and makes the library main view the root fragment. Subclasses call setOnScreenIcon after
 * inflating the drive-mode menu, and prepareEmptyView once their data arrives.
 */
package biz.valnonix.mdplayer.ui.screens.drivemode;

import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.drivemode.DriveModeAbstractGridAdapter;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.screens.library.main.LibraryMainViewFragment;

public abstract class DriveModeAbstractFragment extends AbstractLibraryFragment {

    /**
     * Zero-based position of the keep-screen item in the inflated menu, so the second item;
     * setOnScreenIcon looks the item up by this index and so depends on the menu's item order.
     */
    private static final int KEEP_SCREEN_MENU_INDEX = 1;

    /**
     * Grid columns: two in portrait and three in landscape; subclasses pick one from the current
     * orientation when they build their layout manager.
     */
    final static int SPAN_COUNT_VERT = 2;
    final static int SPAN_COUNT_LAND = 3;

    DriveModeAbstractGridAdapter mAdapter;
    Toolbar mToolbar;
    boolean isLandOrientation;


    @Override
    public void onResume() {
        super.onResume();
        isLandOrientation = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns false, so the grid still gets every touch; on a lift or a drag it asks mAdapter to
     * dismiss its press animation, so mAdapter must be set before the first touch arrives.
     */
    final View.OnTouchListener mGridViewTouchInterceptor = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            final int action = event.getAction();

            if  ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_MOVE)) {

                mAdapter.dismissPressAnimation();
            }
            return false;
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for the two drive-mode actions, marking them handled; any other item goes
        // to the superclass.
        switch (item.getItemId()) {

            case R.id.action_keep_screen:
                keepScreenDriveMode(item);
                return true;

            case R.id.action_close:
                closeDriveMode();
                return true;

        }  return super.onOptionsItemSelected(item);
    }


    /**
     * Reads the stored flag before toggling it. If it was true, the icon switches to the off
     * image, the window flag is cleared, a toast reports it, and false is saved. The false case
     * mirrors this and saves true. Needs an attached activity for getActivity().
     */
    private void keepScreenDriveMode(MenuItem item) {

        boolean keepOn = MDPlayerPreferences.getDriveModeKeepScreenOn();

        if (keepOn) {
            item.setIcon(R.drawable.btn_keep_screen_off);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ToastUtils.makeToast(R.string.keep_screen_off);

        } else {
            item.setIcon(R.drawable.btn_keep_screen_on);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ToastUtils.makeToast(R.string.keep_screen_on);
        }

        MDPlayerPreferences.saveDriveModeeepScreenOn(!keepOn);
    }


    /**
     * Drive mode is marked off before the screen swap. An existing library main fragment, found by
     * its class simple name used as a tag, is reused; otherwise a new one is created, and it
     * becomes the root with a close transition.
     */
    private void closeDriveMode() {

        MDPlayerPreferences.saveDriveModeOn(false);
        Fragment fragment = getFragmentManager().findFragmentByTag(LibraryMainViewFragment.class.getSimpleName());

        if (fragment == null){
            fragment = new LibraryMainViewFragment();
        }

        MiscUtils.setRootFragment(getFragmentManager(), fragment, FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
    }


    /**
     * Makes the keep-screen icon match the stored preference; call it only after the drive-mode
     * menu is inflated, so that an item exists at that index.
     */
    void setOnScreenIcon(Menu menu) {

        MenuItem item = menu.getItem(KEEP_SCREEN_MENU_INDEX);

        if (MDPlayerPreferences.getDriveModeKeepScreenOn()) {
            item.setIcon(R.drawable.btn_keep_screen_on);

        } else {
            item.setIcon(R.drawable.btn_keep_screen_off);
        }
    }


    /**
     * When isEmpty is true, shows the placeholder with the library-empty text in a light font;
     * otherwise it is GONE and takes no space. The view must contain a TextView with id
     * android.R.id.text1.
     */
    void prepareEmptyView(View view, boolean isEmpty) {

        if (isEmpty) {
            view.setVisibility(View.VISIBLE);
            TextView textView = view.findViewById(android.R.id.text1);
            textView.setText(R.string.music_library_is_empty);
            CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_LIGHT, textView);

        } else {
            view.setVisibility(View.GONE);
        }
    }
}
