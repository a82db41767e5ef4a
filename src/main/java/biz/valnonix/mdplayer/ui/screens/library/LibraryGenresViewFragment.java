/*
 * Shows the music library's genres as a list or grid from a content-provider cursor. It reloads
 * that cursor whenever a local broadcast for the genres URI arrives. A tap opens the genre's track
 * list, and a long press opens a play/edit options dialog. Entry animations run in
 * onActivityCreated until the first onPause clears mIsNeedAnimate. A tap locks the touch screen,
 * records the genre, cover and next title in inherited fields, and pushes a track-list fragment
 * with the cover image as shared element. Back fades the content out and pops the back stack 150
 * ms later; SortStateSaver's stored order drives both the query's ORDER BY and the adapter
 * indexer.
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
import android.transition.Transition;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.adapters.GenresGridAdapter;
import biz.valnonix.mdplayer.adapters.GenresListAdapter;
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

public class LibraryGenresViewFragment extends AbstractLibraryCursorViewFragment implements
        ActionBarTitlePressedListener, DialogFragmentsInit, BackPressedListener {
    private static final String TAG = LibraryGenresViewFragment.class.getSimpleName();

    /**
     * Set on the toolbar right after the track list is pushed; it is nonzero but far below one
     * pixel.
     */
    private static final float TOOLBAR_TRANSLATION_Y = 0.0001f;
    /**
     * Column name read from the genres cursor, and also the key under which the options dialog
     * carries the chosen genre in its arguments.
     */
    private static final String GENRE = "genre";

    /**
     * True until the first onPause; after that, onActivityCreated skips the entry animations and
     * only releases the touch-screen lock.
     */
    private boolean mIsNeedAnimate = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fragment restored from saved state gets a 300 ms TransitionNone exit transition;
        // a fresh one keeps its default, and the transition API needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (savedInstanceState != null) {
                Transition exitTransition = new TransitionNone();
                exitTransition.setDuration(300);
                setExitTransition(exitTransition);
            }
        }
    }

    public void onResume() {
        super.onResume();
        // The action is the genres-with-count URI string, so only broadcasts sent with that exact
        // action reach uriUpdatedReceiver; pairing with onPause keeps reloads to the resumed
        // fragment.
        IntentFilter intentFilter = new IntentFilter(MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_GENRES_WITH_COUNT.toString());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uriUpdatedReceiver, intentFilter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Drops any target fragment before the state is written, so no target reference is saved
        // with this fragment.
        setTargetFragment(null, -1);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mIsNeedAnimate) {
            showContentViewAnimation(mContentView);
            showToolBarAnimation();
        } else {
            ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(false);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.genres_title);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so no reload is triggered while paused; the flag set
        // afterwards turns off entry animations for later view creations.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uriUpdatedReceiver);
        super.onPause();
        mIsNeedAnimate = false;
    }

    /**
     * First shows the previous screen's title and up button from the arguments, then fades and
     * slides them up before swapping in this screen's bar. The offset is a third of
     * action_bar_size in whole pixels: a 170 px bar gives 170 / 3 = 56 px.
     */
    private void showToolBarAnimation() {
        boolean prevUpInitButtonEnabled = false;
        if (getArguments() != null) {
            String prevTitle = getArguments().getString("previous_title");
            ((MainFragmentHolderActivity) getActivity()).setActionBarTitle(prevTitle);
            prevUpInitButtonEnabled = getArguments().getBoolean("previous_up_indicator");
        }
        ((MainFragmentHolderActivity) getActivity()).setUpIndicatorEnabled(prevUpInitButtonEnabled);
        int offset = getResources().getDimensionPixelSize(R.dimen.action_bar_size) / 3;
        // The button is animated out only if the previous screen showed it; otherwise it is
        // already hidden.
        if (prevUpInitButtonEnabled) {
            ObjectAnimator buttonAnimationAlpha = ObjectAnimator.ofFloat(mToolbarButton, "alpha", 1f, 0f);
            ObjectAnimator buttonAnimationTraslate = ObjectAnimator.ofFloat(mToolbarButton, "translationY", 0f, -offset);
            AnimatorSet buttonAnimatorSet = new AnimatorSet();
            buttonAnimatorSet.setStartDelay(200);
            buttonAnimatorSet.playTogether(buttonAnimationAlpha, buttonAnimationTraslate);
            buttonAnimatorSet.setDuration(250);
            buttonAnimatorSet.start();
        }
        ObjectAnimator textAnimationAlpha = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", 1f, 0f);
        ObjectAnimator textAnimationTraslate = ObjectAnimator.ofFloat(mToolBarTextView, "translationY", 0f, -offset);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setStartDelay(200);
        animatorSet.playTogether(textAnimationAlpha, textAnimationTraslate);
        animatorSet.setDuration(250);
        animatorSet.addListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // initActionBar swaps in this screen's title and indicator while both views are
                // invisible. Translations are reset to 0 first, so the fade-in happens in place;
                // the button fades in from 0 even if it was not animated out.
                initActionBar();
                getToolbar().invalidate();
                mToolBarTextView.setTranslationY(0);
                mToolbarButton.setTranslationY(0);
                ObjectAnimator textAnimationAlpha = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", 0f, 1f);
                textAnimationAlpha.setDuration(250);
                textAnimationAlpha.start();
                ObjectAnimator buttonAnimationAlpha = ObjectAnimator.ofFloat(mToolbarButton, "alpha", 0f, 1f);
                buttonAnimationAlpha.setDuration(250);
                buttonAnimationAlpha.start();
            }
        });
        animatorSet.start();
    }

    /**
     * Slides the content down by content_anim_translation_y while fading it out, both over 150 ms,
     * the same delay doBack waits before popping.
     */
    private void showReturnAnimation() {
        int offset = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y);
        ObjectAnimator animation = ObjectAnimator.ofFloat(mContentView, "translationY", 0, offset);
        animation.setDuration(150);
        animation.start();
        ObjectAnimator animationAlpha = ObjectAnimator.ofFloat(mContentView, "alpha", 1f, 0f);
        animationAlpha.setDuration(150);
        animationAlpha.start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other screens before inflating the shared library menu; the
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
                MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG,
                        SearchViewListFragment.newInstance(), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                return true;
            case R.id.action_about_us:
                openCustomFragment(TAG, AppInfoFragment.newInstance());
                return true;
            case R.id.action_sort_options:
                // The inherited initSortOptionsDialog builds the dialog, and initDialogFragments
                // wires its listeners by dialog id.
                initDialogFragments(initSortOptionsDialog(DialogIdEnum.GenresViewSortOptionsDialog));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected CursorRecyclerViewAdapter getListViewAdapter() {
        return new GenresListAdapter(getActivity(), this);
    }

    @Override
    protected CursorRecyclerViewAdapter getGridViewAdapter() {
        return new GenresGridAdapter(getActivity(), this);
    }

    /**
     * Touch is locked before anything else so no second tap can start another transition while
     * this one runs.
     */
    @Override
    public void onClick(final View view) {
        ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
        super.onClick(view);

        Rect bounds = new Rect();
        // Screen-space bounds of the tapped item, captured before any animation, later give the
        // reveal's centre.
        view.getGlobalVisibleRect(bounds);

        // The adapter's item view carries the genre name and cover id as tags; the cover id may be
        // null, which openTrackList handles.
        String genreName = (String) view.getTag(R.id.name);
        String genreCoverId = (String) view.getTag(R.id.cover_id);
        openTrackList(genreName, genreCoverId, view, bounds);
        showPreTransitionAnimation(view);
    }

    private void showPreTransitionAnimation(View view) {
        TextView label = view.findViewById(R.id.label);
        if (label != null) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(label, "alpha", 1f, 0f);
            animation.setDuration(150);
            animation.start();
        }
    }

    private void openTrackList(String genreName, String genreCoverId, View view, Rect bounds) {
        TrackList trackList = TrackListsManager.getGenreTrackList(genreName);
        Bundle additionalAnimationInfo = new Bundle();
        additionalAnimationInfo.putString("cover_id", genreCoverId);
        additionalAnimationInfo.putString("previous_title", getString(R.string.genres_title));
        additionalAnimationInfo.putBoolean("previous_up_indicator", getUpIndicatorEnabled());
        // CUE track lists are not supported here and throw; every other type goes on to the
        // shared-element transition.
        if (trackList.getType() == TrackList.Type.CUE) {
            throw new NotImplementedException("Cannot open cue file");
        } else {
            ImageView coverImage = view.findViewById(R.id.cover_image);
            // The genre, its cover id and the next screen's title and up indicator are recorded in
            // inherited fields before the transaction.
            mSharedLibraryId = genreName;
            mSharedCoverId = genreCoverId;
            mNextTitle = trackList.getName();
            mNextUpIndicator = true;

            if (MDPlayerApplication.isVersionCodeLollipop()) {
                // The cover's transition name must match the one the track list uses; a genre
                // without a cover falls back to the fixed name "empty_cover_transition".
                if (genreCoverId != null) {
                    coverImage.setTransitionName(genreCoverId);
                } else {
                    coverImage.setTransitionName("empty_cover_transition");
                }
                // After 50 ms a reveal starts on mOverlay at the item's horizontal centre and
                // bottom edge, e.g. bounds (100,400)-(300,600) give (200,600). The subscription
                // goes into the disposable collector so it can be disposed with it.
                Observable.timer(50, TimeUnit.MILLISECONDS)
                        .compose(RxUtils.collectDisposable(getDisposableCollector()))
                        .compose(RxUtils.applyDefaultAsyncSchedulers())
                        .subscribe(tick -> startRevealAnimation(mOverlay, bounds.centerX(), bounds.bottom),
                                err -> Log.e(TAG, err.getMessage(), err));
            }

            // Reuses a track-list fragment already registered under its class name, or creates
            // one; updateParameters is applied either way so a reused instance shows this genre.
            Fragment f = getFragmentManager().findFragmentByTag(LibraryTracksViewListFragment.class.getSimpleName());
            LibraryTracksViewListFragment libraryTracksViewListFragment = (f == null) ?
                    LibraryTracksViewListFragment.newInstance(trackList, true) : (LibraryTracksViewListFragment) f;
            libraryTracksViewListFragment.updateParameters(trackList, true, false);
            MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, this,
                    libraryTracksViewListFragment, additionalAnimationInfo, coverImage);
            getToolbar().setTranslationY(TOOLBAR_TRANSLATION_Y);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // The view tag holds the item's adapter position, and the cursor row read is one further
        // on, e.g. tag 0 reads row 1.
        int position = (int) view.getTag();
        Cursor cursor = getAdapter().getCursor();
        // The adapter's cursor position is saved and restored afterwards so the adapter does not
        // see it moved.
        int savePosition = cursor.getPosition();
        cursor.moveToPosition(position + 1);
        String genre = cursor.getString(cursor.getColumnIndex(GENRE));
        openPlayListOptionsDialog(genre);
        cursor.moveToPosition(savePosition);
        return super.onLongClick(view);
    }

    private BroadcastReceiver uriUpdatedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any intent with a non-null action restarts loader 0, which queries again with the
            // current sort order.
            if (intent != null && intent.getAction() != null) {
                LoaderManager.getInstance(LibraryGenresViewFragment.this).restartLoader(0, null, LibraryGenresViewFragment.this);
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A date sort orders by _id, and name or any other value orders by genre. For example,
        // name descending gives "genre COLLATE LOCALIZED DESC"; a null projection returns all
        // columns.
        SortStateSaver.SortOrderLibrary sortOrder = SortStateSaver.getSortOrderLibrary();
        String colomn;
        switch (sortOrder) {
            case date:
                colomn = "_id";
                break;
            case name:
            default:
                colomn = GENRE;
        }
        String sortOrderStr = colomn + " COLLATE LOCALIZED " + (sortOrder.descending ? "DESC" : "ASC");
        return new CursorLoader(getActivity(),
                MusicLibraryProvider.Tracks.SubEntry.CONTENT_URI_GENRES_WITH_COUNT,
                null, //projection
                null,
                null,
                sortOrderStr);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The fast-scroll indexer is enabled only for name sorting, indexing the genre column,
        // because with a date sort the rows are not in alphabetical order.
        SortStateSaver.SortOrderLibrary sortOrder = SortStateSaver.getSortOrderLibrary();
        switch (sortOrder) {
            case name:
                getAdapter().setIndexerEnabled(true);
                getAdapter().setIndexerDatabaseColumnName(GENRE);
                break;
            case date:
            default:
                getAdapter().setIndexerEnabled(false);
        }
        super.onLoadFinished(loader, cursor);
        // Forces a full rebind after the base class has taken the new cursor.
        getAdapter().notifyDataSetChanged();
    }

    /**
     * The genre is put into the dialog's arguments so initGenresViewPlayListOptionsDialog can read
     * it back from there.
     */
    private void openPlayListOptionsDialog(String genre) {
        PlayListOptionsDialog dialog = PlayListOptionsDialog.newInstance(
                R.layout.dialog_genres_options_content, R.string.playlist_options);
        dialog.show(getFragmentManager(), null);
        dialog.setId(DialogIdEnum.GenresViewPlayListOptionsDialog);
        dialog.getArguments().putString(GENRE, genre);
        initDialogFragments(dialog);
    }

    /**
     * Updates the found or new track-list instance, then pushes an edit-mode track list built by
     * newEditInstance with a standard open transition.
     */
    private void startTracksEditFragment(String genre) {
        TrackList trackList = TrackListsManager.getGenreTrackList(genre);
        Fragment f = getFragmentManager().findFragmentByTag(LibraryTracksViewListFragment.class.getSimpleName());
        LibraryTracksViewListFragment libraryTracksViewListFragment =
                (f == null) ? LibraryTracksViewListFragment.newInstance(trackList, true) :
                        (LibraryTracksViewListFragment) f;
        libraryTracksViewListFragment.updateParameters(trackList, false, false);
        MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG,
                LibraryTracksViewListFragment.newEditInstance(trackList, false),
                FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * Playback begins at index 0 of the genre's list. A system-wide broadcast (not the local
     * manager) announces the change before the playback screen opens with mCurrentAdapterPosition.
     */
    private void startPlaylist(String genre) {
        TrackList trackList = TrackListsManager.getGenreTrackList(genre);
        PlaybackManager.getInstance().setCurrentPlaybackList(trackList, 0);
        Intent i = new Intent("biz.valnonix.mdplayer.PLAYBACK_LIST_CHANGED");
        getActivity().sendBroadcast(i);
        MiscUtils.setPlayBackFragment(getFragmentManager(), this,
                PlaybackFragment.newInstance(false, true, mCurrentAdapterPosition), false);
    }

    /**
     * Routes a dialog to its setup by id; dialogs with any other id are left without listeners.
     */
    @Override
    public void initDialogFragments(final AbstractOkCancelDialog dialog) {
        switch (dialog.getDialogId()) {
            case GenresViewSortOptionsDialog:
                initGenresViewSortOptionsDialog(dialog);
                break;
            case GenresViewPlayListOptionsDialog:
                initGenresViewPlayListOptionsDialog(dialog);
                break;
            default:
        }
    }

    private void initGenresViewSortOptionsDialog(final AbstractOkCancelDialog dialog) {
        SortOptionsDialog sortOptionsDialog = (SortOptionsDialog) dialog;
        // The sort button maps to name, and any other button to date, with the two-state selection
        // as the descending flag. The choice is saved at once, even if OK is never pressed.
        sortOptionsDialog.setOnTwoStateRadioButtonClickedListener((id, selection) -> {
            SortStateSaver.SortOrderLibrary sortOrder;
            switch (id) {
                case R.id.btn_sort_by_name:
                    sortOrder = SortStateSaver.SortOrderLibrary.name;
                    break;
                default:
                    sortOrder = SortStateSaver.SortOrderLibrary.date;
            }
            sortOrder.descending = selection;
            SortStateSaver.saveSortOrderLibrary(sortOrder);
        });

        // OK only dismisses the dialog and restarts the loader, so the saved order takes effect on
        // the reload.
        dialog.setOnOkButtonClickListener(v -> {
            dialog.dismiss();
            LoaderManager.getInstance(LibraryGenresViewFragment.this).restartLoader(0, null, LibraryGenresViewFragment.this);
        });
    }

    private void initGenresViewPlayListOptionsDialog(final AbstractOkCancelDialog dialog) {
        Bundle bundle = dialog.getArguments();
        String genre = bundle.getString(GENRE);
        PlayListOptionsDialog playListOptionsDialog = (PlayListOptionsDialog) dialog;
        // Each option press first dismisses the dialog, then plays the genre or opens the editor;
        // other ids do nothing.
        playListOptionsDialog.setOnOptionButtonClickedListener(id -> {
            dialog.dismiss();
            switch (id) {
                case R.id.btn_longtap_options_play:
                    startPlaylist(genre);
                    break;
                case R.id.btn_longtap_options_edit:
                    startTracksEditFragment(genre);
                    break;
                default:
            }
        });
    }

    @Override
    public void onActionBarTitlePressed() {
        // Pressing the title acts exactly like a back press.
        doBack();
    }

    /**
     * Touch is locked and the toolbar button made unclickable so no second back starts while the
     * 150 ms fade runs. After that delay, on API 21+ the shared-element return and exit
     * transitions are cleared so the pop runs without them.
     */
    @Override
    public void doBack() {
        ((MainFragmentHolderActivity) getActivity()).enableTouchScreenLock(true);
        mToolbarButton.setClickable(false);
        showReturnAnimation();
        Observable.timer(150, TimeUnit.MILLISECONDS)
                .compose(RxUtils.collectDisposable(getDisposableCollector()))
                .compose(RxUtils.applyDefaultAsyncSchedulers())
                .subscribe(tick -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                setSharedElementReturnTransition(null);
                                setExitTransition(null);
                            }
                            getFragmentManager().popBackStack();
                        },
                        err -> Log.e(TAG, err.getMessage(), err));
    }

    @Override
    public boolean allowBack() {
        return false;
    }

    @Override
    public boolean isBottomPanelEnabled() {
        return true;
    }

    @Override
    protected boolean getUpIndicatorEnabled() {
        return true;
    }
}
