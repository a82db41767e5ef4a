/*
 * Shows the library's artists from a content-provider cursor in list or grid adapters, sorted by
 * name or by row id according to a saved sort order. While the fragment is resumed, a local
 * broadcast for the artists URI reloads the data. On its first start it animates the content in
 * and morphs the toolbar from the previous screen's title, passed in the arguments, to its own.
 * Tapping an artist locks touch, starts a reveal and a shared-cover transition, and pushes that
 * artist's track list. A long press opens a dialog to edit or play the artist's tracks. Back and a
 * title press play a reverse animation, then pop the back stack after 150 ms.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.transition.Transition;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.ArtistsGridAdapter;
import biz.valnonix.mdplayer.adapters.ArtistsListAdapter;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.DialogIdEnum;
import biz.valnonix.mdplayer.dialogs.PlayListOptionsDialog;
import biz.valnonix.mdplayer.dialogs.SortOptionsDialog;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.BackPressedListener;
import biz.valnonix.mdplayer.misc.DialogFragmentsInit;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.TransitionNone;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.tracks.LibraryTracksViewListFragment;
import biz.valnonix.mdplayer.ui.screens.playback.PlaybackFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.AppInfoFragment;
import biz.valnonix.mdplayer.ui.screens.preferences.SettingsMainFragment;
import biz.valnonix.mdplayer.ui.views.SimpleAnimationListener;
import biz.valnonix.utils.RxUtils;
import biz.valnonix.utils.exceptions.NotImplementedException;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * Extension of "Library" fragment with Artists List view
 */
public class LibraryArtistsViewFragment extends AbstractLibraryCursorViewFragment
        implements ActionBarTitlePressedListener, DialogFragmentsInit, BackPressedListener {

    /**
     * Used for output result to logcat
     */
    private static final String TAG = LibraryArtistsViewFragment.class.getSimpleName();
    private final float TOOLBAR_TRANSLATION_Y = 0.0001f; // Value by default

    /**
     * Starts true so the first onActivityCreated plays the enter animations; onPause clears it, so
     * a view recreated later for this same instance (after returning from the back stack) only
     * releases the touch lock.
     */
    private boolean mIsNeedAnimate = true; // Whether the enter animations should be played
    /**
     * Broadcast receiver to restart loader.
     * <p>
     * Example of action: {@link MusicLibraryProvider.Tracks.SubEntry#CONTENT_URI_ARTISTS_WITH_COUNT}
     */
    private final BroadcastReceiver uriUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registered in onResume matches only the artists-with-count URI action, so
            // any such broadcast restarts loader 0, which re-queries with whatever sort order is
            // saved at that moment.
            if ((intent != null) && (intent.getAction() != null)) {
                LoaderManager.getInstance(LibraryArtistsViewFragment.this).restartLoader(0, null, LibraryArtistsViewFragment.this);
            }
        }
    };

    /**
     * Listener of sort options preference
     */
    private final SortOptionsDialog.OnTwoStateRadioButtonClickedListener mSortOptionsChangedListener = (id, descending) -> {
        // Any id other than the sort-by-name button maps to date order. The descending flag is
        // written onto the shared enum constant, so it stays set on that constant for every later
        // reader until changed again. The order is saved at once, but the list only reloads when
        // the dialog's OK handler restarts the loader.
        SortStateSaver.SortOrderLibrary sortOrder = R.id.btn_sort_by_name == id ?
                SortStateSaver.SortOrderLibrary.name : SortStateSaver.SortOrderLibrary.date;
        sortOrder.descending = descending;
        SortStateSaver.saveSortOrderLibrary(sortOrder);
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The exit transition is replaced only when the fragment is recreated from saved
            // state; on a fresh creation the existing transitions are left alone.
            if (savedInstanceState != null) {
                Transition t = new TransitionNone(); // Transition when return to level-up
                t.setDuration(300);
                setExitTransition(t);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered in onResume and unregistered in onPause, so loader restarts from broadcasts
        // only happen while this screen is in the foreground.
        IntentFilter intentFilter = new IntentFilter(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_ARTISTS_WITH_COUNT.toString());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uriUpdatedReceiver,  // Register intent filter to broadcast manager
                intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Clears the target fragment before the base class saves state, so the saved state does
        // not record a target.
        setTargetFragment(null, -1);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On the first start both enter animations run and the content animation later releases
        // the touch lock; otherwise the lock is released immediately so the screen is not left
        // unresponsive.
        if (mIsNeedAnimate) {
            showContentViewAnimation(mContentView);
            showToolBarAnimation();
        } else {
            ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(false);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.artists_title);
    }

    @Override
    public boolean allowBack() {
        return false;
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uriUpdatedReceiver);
        super.onPause();
        mIsNeedAnimate = false; // Do not play the enter animations again
    }

    @Override
    protected void showContentViewAnimation(View contentView) {
        // The content starts shifted down by a dimension and fully transparent, then after 300 ms
        // it slides up over 250 ms and fades in over 200 ms. The touch lock is released at the end
        // of the longer slide, about 550 ms after start.
        float translationY = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y);
        contentView.setTranslationY(translationY);
        contentView.setAlpha(0);

        ObjectAnimator contentViewAnimatorY = ObjectAnimator.ofFloat(contentView, "translationY", translationY, 0);
        contentViewAnimatorY.setStartDelay(300);
        contentViewAnimatorY.setDuration(250);
        // The activity is checked for null and type because the animation can end after the
        // fragment has been detached.
        contentViewAnimatorY.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    if (activity instanceof MainFragmentHolderActivity) {
                        ((MainFragmentHolderActivity) activity).enableTouchScreenLock(false);
                    }
                }
            }
        });
        contentViewAnimatorY.start();


        ObjectAnimator contentViewAnimatorAlpha = ObjectAnimator.ofFloat(contentView, "alpha", 0, 1);
        contentViewAnimatorAlpha.setStartDelay(300);
        contentViewAnimatorAlpha.setDuration(200);
        contentViewAnimatorAlpha.start();
    }

    /**
     * Animates the toolbar from the previous screen's title to this screen's title
     */
    private void showToolBarAnimation() {
        // Without arguments, no previous title is set and the up indicator starts disabled, so
        // only the title text runs the fade-out and fade-in.
        boolean upIndicatorEnabled = false;

        if (getArguments() != null) {
            String title = getArguments().getString("previous_title");
            ((MainFragmentHolderActivity) getActivity()).setActionBarTitle(title);
            upIndicatorEnabled = getArguments().getBoolean("previous_up_indicator");
        }
        ((MainFragmentHolderActivity) getActivity()).setUpIndicatorEnabled(upIndicatorEnabled);

        // The title moves up by a third of the action bar height, for example 168 px / 3 = 56 px,
        // while fading out; both sets start after 200 ms and last 250 ms.
        int translationY = getResources().getDimensionPixelSize(R.dimen.action_bar_size) / 3;
        if (upIndicatorEnabled) {
            ObjectAnimator animatorButtonAlpha = ObjectAnimator.ofFloat(mToolbarButton, "alpha", 1, 0);
            ObjectAnimator animatorButtonTranslationY = ObjectAnimator.ofFloat(mToolbarButton, "translationY", 0, -translationY);

            AnimatorSet setButton = new AnimatorSet();
            setButton.setStartDelay(200);
            setButton.playTogether(animatorButtonAlpha, animatorButtonTranslationY);
            setButton.setDuration(250);
            setButton.start();
        }

        ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", 1, 0);
        ObjectAnimator animatorTranslationY = ObjectAnimator.ofFloat(mToolBarTextView, "translationY", 0, -translationY);

        AnimatorSet set = new AnimatorSet();
        set.setStartDelay(200);
        set.playTogether(animatorAlpha, animatorTranslationY);
        set.setDuration(250);
        // Once the old title has faded out, initActionBar installs this screen's title, the
        // translations are reset to 0, and the text and button fade back in over 250 ms.
        set.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                initActionBar();

                getToolbar().invalidate();

                mToolBarTextView.setTranslationY(0);
                mToolbarButton.setTranslationY(0);

                ObjectAnimator animatorTextAlpha = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", 0, 1);
                animatorTextAlpha.setDuration(250);
                animatorTextAlpha.start();

                ObjectAnimator animatorButtonAlpha = ObjectAnimator.ofFloat(mToolbarButton, "alpha", 0, 1);
                animatorButtonAlpha.setDuration(250);
                animatorButtonAlpha.start();

            }
        });
        set.start();
    }

    /**
     * Animation to return to level-up
     */
    private void showReturnAnimation() {
        // Reverses the enter animation, sliding down and fading out over 150 ms; doBack waits the
        // same 150 ms before popping the back stack.
        int translationY = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y); // Get translation by Y
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(mContentView, "translationY", 0, translationY);
        animatorY.setDuration(150);
        animatorY.start();

        ObjectAnimator alphaY = ObjectAnimator.ofFloat(mContentView, "alpha", 1, 0);
        alphaY.setDuration(150);
        alphaY.start();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps menu items from another fragment from stacking up, and the
        // edit-mode action is hidden on this screen.
        menu.clear();
        inflater.inflate(R.menu.library, menu);
        menu.findItem(R.id.action_edit_mode).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                openCustomFragment(TAG, new SettingsMainFragment());
                return true;
            case R.id.action_search:
                FragmentManager fm = getFragmentManager();
                Fragment fragment = SearchViewListFragment.newInstance();
                MiscUtils.addFragmentWithBackStack(fm, TAG, fragment, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                return true;
            case R.id.action_about_us:
                openCustomFragment(TAG, AppInfoFragment.newInstance());
                return true;
            case R.id.action_sort_options:
                // The sort dialog is wired through initDialogFragments, the same dispatch that
                // handles the long-press dialog, so its OK handler and radio listener are set by
                // id.
                initDialogFragments(initSortOptionsDialog(DialogIdEnum.ArtistsViewSortOptionsDialog));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected CursorRecyclerViewAdapter getListViewAdapter() {
        return new ArtistsListAdapter(getActivity(), this);
    }

    @Override
    protected CursorRecyclerViewAdapter getGridViewAdapter() {
        return new ArtistsGridAdapter(getActivity(), this);
    }

    /**
     * Touch is locked before anything else so a second tap cannot start another transition; the
     * lock is released by the next screen's animations or by onActivityCreated when this screen is
     * shown again.
     */
    @Override
    public void onClick(final View view) {
        ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
        super.onClick(view);
        Rect startBounds = new Rect();
        // The item's on-screen rectangle is captured before the transition starts; the reveal
        // later starts from its bottom centre.
        view.getGlobalVisibleRect(startBounds);
        // The adapters tag each item view with the artist name and cover id under these ids.
        openTrackList((String) view.getTag(R.id.name), (String) view.getTag(R.id.cover_id), view, startBounds);

        showPreTransitionAnimation(view);
    }

    /**
     * Pre-transition animation (disappearing)
     *
     * @param view Clicked item view
     */
    private void showPreTransitionAnimation(View view) {
        TextView label = view.findViewById(R.id.label);
        if (label != null) {
            ObjectAnimator animatorAlpha = ObjectAnimator.ofFloat(label, "alpha", 1, 0);
            animatorAlpha.setDuration(150);
            animatorAlpha.start();
        }
    }

    /**
     * Open tracklist view
     *
     * @param name     Artist name
     * @param cover_id Cover ID
     * @param view     Clicked item view
     * @param bounds   Visible bounds of the clicked item
     */
    private void openTrackList(final String name, final String cover_id, final View view, final Rect bounds) {
        // The bundle carries this screen's title and up-indicator state under the keys that
        // showToolBarAnimation reads, so the next screen can animate from them.
        TrackList artistTrackList = TrackListsManager.getArtistTrackList(name);
        final Bundle args = new Bundle();
        args.putString("cover_id", cover_id);
        args.putString("previous_title", getString(R.string.artists_title));
        args.putBoolean("previous_up_indicator", getUpIndicatorEnabled());

        // CUE track lists throw before any shared fields or transitions are changed.
        if (artistTrackList.getType() == TrackList.Type.CUE) {
            throw new NotImplementedException("Cannot open cue file");
        }

        final ImageView sharedImageView = view.findViewById(R.id.cover_image);
        // These inherited fields record the shared-element ids and the title and up indicator that
        // the next screen will show.
        mSharedLibraryId = name;
        mSharedCoverId = cover_id;
        mNextTitle = artistTrackList.getName();
        mNextUpIndicator = true;

        if (MDPlayerApplication.isVersionCodeLollipop()) {
            // Every shared image gets a transition name, so an artist without a cover still takes
            // part in the shared-element transition under a fixed fallback name.
            if (cover_id != null) {
                sharedImageView.setTransitionName(cover_id);
            } else {
                sharedImageView.setTransitionName("empty_cover_transition");
            }

            // The 50 ms delay is collected into the fragment's disposable collector, so the reveal
            // on mOverlay is dropped if that collector is disposed first.
            Observable.timer(50, TimeUnit.MILLISECONDS)
                    .compose(RxUtils.collectDisposable(getDisposableCollector()))
                    .compose(RxUtils.applyDefaultAsyncSchedulers())
                    .subscribe(v -> startRevealAnimation(mOverlay, bounds.centerX(), bounds.bottom),
                            e -> Log.e(TAG, e.getMessage(), e));
        }

        FragmentManager fm = getFragmentManager();
        LibraryTracksViewListFragment tracksViewListFragment = (LibraryTracksViewListFragment) fm.findFragmentByTag(LibraryTracksViewListFragment.class.getSimpleName());
        if (tracksViewListFragment == null) tracksViewListFragment = LibraryTracksViewListFragment.newInstance(artistTrackList, true);
        tracksViewListFragment.updateParameters(artistTrackList, true, false);
        // Pushes a fresh track list instance onto the back stack with the title arguments and the
        // cover image as the shared element.
        MiscUtils.addFragmentWithBackStack(fm, TAG, this, LibraryTracksViewListFragment.newInstance(artistTrackList, true), args, sharedImageView);

        getToolbar().setTranslationY(TOOLBAR_TRANSLATION_Y);
    }

    @Override
    public boolean onLongClick(View view) {
        // The view's tag holds its adapter position as an Integer.
        int position = (int) view.getTag();

        Cursor cursor = getAdapter().getCursor();
        // The adapter's shared cursor is moved to read the artist and then put back, so later
        // binding continues from where the cursor was.
        int savedCursorPosition = cursor.getPosition();
        cursor.moveToPosition(position + 1);

        String artist = cursor.getString(cursor.getColumnIndex(ARTIST));
        openPlayListOptionsDialog(artist);

        cursor.moveToPosition(savedCursorPosition);

        return super.onLongClick(view);
    }

    /**
     * The artist column name serves as the sort column, as the fast-scroll indexer column, and as
     * the dialog argument key.
     */
    private static final String ARTIST = "artist";

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Date order sorts by the row id. For name in descending order, for example, the result is
        // "artist COLLATE LOCALIZED DESC", which uses SQLite's locale-aware collation on Android.
        SortStateSaver.SortOrderLibrary sortOrderLibrary = SortStateSaver.getSortOrderLibrary();
        String ORDER_BY;
        switch (sortOrderLibrary) {
            case date:
                ORDER_BY = BaseColumns._ID;
                break;
            case name:
            default:
                ORDER_BY = ARTIST;
                break;
        }

        String sortOrder = ORDER_BY +
                " COLLATE LOCALIZED " +
                (sortOrderLibrary.descending ? "DESC" : "ASC");

        // A null projection, selection and arguments request all columns of every artist row.
        return new CursorLoader(getActivity(),
                MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_ARTISTS_WITH_COUNT, null, null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The alphabetical indexer only matches the rows when they are sorted by artist name, so
        // it is enabled only in that case, and it is set before the base class takes the new
        // cursor.
        SortStateSaver.SortOrderLibrary sortOrderLibrary = SortStateSaver.getSortOrderLibrary();
        switch (sortOrderLibrary) {
            case name:
                getAdapter().setIndexerEnabled(true);
                getAdapter().setIndexerDatabaseColumnName(ARTIST);
                break;
            case date:
            default:
                getAdapter().setIndexerEnabled(false);
                break;
        }

        super.onLoadFinished(loader, data);

        // Forces a full rebind so the changed indexer state is applied to all visible items.
        getAdapter().notifyDataSetChanged();
    }

    private void openPlayListOptionsDialog(String artist) {
        PlayListOptionsDialog dialog = PlayListOptionsDialog.newInstance(R.layout.dialog_genres_options_content,
                R.string.playlist_options);

        // The dialog is shown first, then given its id and the artist argument;
        // initArtistsViewPlayListOptionsDialog reads the artist back from those arguments.
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.ArtistsViewPlayListOptionsDialog);
        dialog.getArguments().putString(ARTIST, artist);
        initDialogFragments(dialog);
    }

    private void startTracksEditFragment(String artist) {
        TrackList artistTrackList = TrackListsManager.getArtistTrackList(artist);
        FragmentManager fm = getFragmentManager();
        // Opens the artist's tracks in edit mode with a standard open transition and a back stack
        // entry.
        Fragment f = LibraryTracksViewListFragment.newEditInstance(artistTrackList, false);
        MiscUtils.addFragmentWithBackStack(fm, TAG, f, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    private void startPlaylist(String artist) {
        TrackList artistTrackList = TrackListsManager.getArtistTrackList(artist);
        // Playback starts from the first track of the artist's list, and the broadcast announces
        // that the playback list changed before the playback screen is shown.
        PlaybackManager.getInstance().setCurrentPlaybackList(artistTrackList, 0);

        // Create  Intent
        Intent intent = new Intent("biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED");
        // Broadcasting
        getActivity().sendBroadcast(intent);

        FragmentManager fm = getFragmentManager();
        MiscUtils.setPlayBackFragment(fm, this, PlaybackFragment.newInstance(false, true, mCurrentAdapterPosition), false);
    }

    @Override
    public void initDialogFragments(AbstractOkCancelDialog dialog) {
        // Dialogs are routed by their id; any other id is ignored.
        switch (dialog.getDialogId()) {

            case ArtistsViewPlayListOptionsDialog:
                initArtistsViewPlayListOptionsDialog(dialog);
                break;
            case ArtistsViewSortOptionsDialog:
                initArtistsViewSortOptionsDialog(dialog);
                break;
            default:
                break;
        }

    }

    private void initArtistsViewSortOptionsDialog(final AbstractOkCancelDialog dialog) {
        if (dialog instanceof SortOptionsDialog) {
            ((SortOptionsDialog) dialog).setOnTwoStateRadioButtonClickedListener(mSortOptionsChangedListener);
        }
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the reload; the loader is restarted only while
                // the fragment is still added, and it picks up the sort order the radio listener
                // already saved.
                dialog.dismiss();
                if (!isAdded()) return;
                LoaderManager.getInstance(LibraryArtistsViewFragment.this).restartLoader(0, null, LibraryArtistsViewFragment.this);
            }
        });
    }

    private void initArtistsViewPlayListOptionsDialog(final AbstractOkCancelDialog dialog) {
        if (!(dialog instanceof PlayListOptionsDialog)) {
            return;
        }

        final String artist = dialog.getArguments().getString(ARTIST);
        ((PlayListOptionsDialog) dialog).setOnOptionButtonClickedListener(new PlayListOptionsDialog.OnOptionButtonClickedListener() {


            @Override
            public void buttonClicked(int buttonId) {
                // The dialog closes on any button; only the edit and play buttons lead to further
                // action.
                dialog.dismiss();
                switch (buttonId) {
                    case R.id.btn_longtap_options_edit:
                        startTracksEditFragment(artist);
                        break;
                    case R.id.btn_longtap_options_play:
                        startPlaylist(artist);
                        break;
                }

            }
        });
    }

    @Override
    public void onActionBarTitlePressed() {
        // Pressing the action bar title behaves exactly like back.
        doBack();
    }

    @Override
    public void doBack() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof MainFragmentHolderActivity) {
                ((MainFragmentHolderActivity) activity).enableTouchScreenLock(true);
            }
        }

        // Making the toolbar button non-clickable stops repeated back presses from starting
        // another return animation.
        mToolbarButton.setClickable(false);
        showReturnAnimation();

        // The pop waits 150 ms, the length of the return animation. Clearing the shared-element
        // return and exit transitions first means the pop runs without them, and the null check
        // skips the pop once the fragment is detached.
        Observable.timer(150, TimeUnit.MILLISECONDS)
                .compose(RxUtils.applyDefaultAsyncSchedulers())
                .subscribe(v -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setSharedElementReturnTransition(null);
                    setExitTransition(null);
                }

                final FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
        }, e -> Log.e(TAG, e.getMessage(), e));
    }

    @Override
    protected boolean getUpIndicatorEnabled() {
        // Always true; openTrackList passes this value as the previous up-indicator state for the
        // next screen's toolbar animation.
        return true;
    }

    @Override
    public boolean isBottomPanelEnabled() {
        return true;
    }
}
