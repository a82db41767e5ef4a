/*
 * Lets the user add one or more tracks to a custom playlist, either an existing one or a new one.
 * A CursorLoader fills a single-choice list with custom playlists that are not excluded, sorted by
 * name, and row 0 starts the "new playlist" name dialog. The apply menu item adds the tracks to
 * the checked playlist and asks for confirmation first if any track is already in it. A new
 * playlist is written on an io thread behind a progress dialog. Both dialogs get their button
 * listeners through initDialogFragments, keyed by dialog id. Every path ends in closeFragment,
 * which finishes the activity when opened from a preview and otherwise pops the back stack.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.AddToPlayListAdapter;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.AlertDialog;
import biz.valnonix.mdplayer.dialogs.DialogIdEnum;
import biz.valnonix.mdplayer.dialogs.InputDialog;
import biz.valnonix.mdplayer.dialogs.ProgressDialog;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.DialogFragmentsInit;
import biz.valnonix.mdplayer.misc.Logger;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class AddToPlayListFragment extends AbstractLibraryFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        ActionBarTitlePressedListener, DialogFragmentsInit {

    public static final String TRACK_ID = "track_id";
    private static final String FROM_PREVIEW = "from_preview";
    private static final String ADAPTER_POSITION = "adapter_position";
    private static final String TRACK_IDS = "track_ids";
    private static final String TAG = AddToPlayListFragment.class.getSimpleName();

    private RecyclerView mContentView;
    private AddToPlayListAdapter mAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Only ever read from saved state and written back to it.
     */
    private long mTrackId = -1;
    /**
     * Kept in a field rather than the arguments, so recreation relies on onSaveInstanceState to
     * keep it.
     */
    private boolean mFromPreview = false;
    /**
     * Checked row to restore after the cursor loads; 0 is the new-playlist row, which leaves apply
     * disabled.
     */
    private int mCurrentAdapterPosition = 0;
    /**
     * Tracks to add; read from the arguments, which override any saved copy.
     */
    private long[] mTrackIds;

    public static AddToPlayListFragment newInstanceFromPreview(long trackId) {
        AddToPlayListFragment fragment = AddToPlayListFragment.newInstance(trackId);
        // Set after newInstance so closing this fragment finishes the whole activity instead of
        // popping the back stack.
        fragment.mFromPreview = true;
        return fragment;
    }

    public static AddToPlayListFragment newInstance(long... trackIds) {
        AddToPlayListFragment fragment = new AddToPlayListFragment();

        Bundle args = new Bundle();
        // Varargs, so a single id arrives as a one-element array.
        args.putLongArray(TRACK_IDS, trackIds);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(getClass().getSimpleName(), "" +
                "onSaveInstanceState");
        // Saves the current selection so onLoadFinished can re-check it after recreation.
        outState.putInt(ADAPTER_POSITION, mAdapter.getCheckedItemPosition());
        outState.putLong(TRACK_ID, mTrackId);
        outState.putBoolean(FROM_PREVIEW, mFromPreview);
        outState.putLongArray(TRACK_IDS, mTrackIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mCurrentAdapterPosition = savedInstanceState.getInt(ADAPTER_POSITION);
            mTrackId = savedInstanceState.getLong(TRACK_ID, -1);
            mFromPreview = savedInstanceState.getBoolean(FROM_PREVIEW, false);
            mTrackIds = savedInstanceState.getLongArray(TRACK_IDS);
        }
        // Arguments are read after saved state, so the ids passed at creation win over the saved
        // array.
        if (getArguments() != null) {
            mTrackIds = getArguments().getLongArray(TRACK_IDS);
        }
        // Called after the fields are set so the base class can also restore its sub-screen flag
        // from the same bundle.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.recycler_view_library, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(toolbar);
        mContentView = view.findViewById(android.R.id.list);
        mContentView.setHasFixedSize(true);
        mContentView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The list is drawn under the toolbar and status bar, so its top padding is their combined
        // height; for example 168 px plus 72 px gives 240 px.
        int spacingTopPlusStatusBar = getResources().getDimensionPixelSize(R.dimen.action_bar_size) + MDPlayerApplication.getStatusBarHeight();
        mContentView.setPadding(
                mContentView.getPaddingLeft(),
                spacingTopPlusStatusBar,
                mContentView.getPaddingRight(),
                mContentView.getPaddingBottom());

        mAdapter = new AddToPlayListAdapter(getActivity());
        // single choice mode
        mAdapter.setChoiceMode(AddToPlayListAdapter.CHOICE_MODE_SINGLE);
        mContentView.setAdapter(mAdapter);
        mAdapter.setOnClickListener(this);
        // Loader id 0 with this fragment as callbacks; an existing loader is reused after
        // recreation.
        mContentView.focusableViewAvailable(mContentView);

        // prepare the loader
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and the apply item to appear.
        setHasOptionsMenu(true);

        final MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
        activity.setActionBarTitle(R.string.add_to_playlist_title);
        activity.setUpIndicatorEnabled(true);
    }


    @Override
    public void onClick(View v) {
        // handle press on new playlist button if this button belongs to "Add to new playlist" view
        final int viewPosition = mContentView.getChildAdapterPosition(v);
        // Row 0 is the "add to new playlist" entry; clicks on other rows only change the
        // selection.
        final int firstItemPosition = 0;
        if (viewPosition == firstItemPosition) {
            addToNewPlaylist();
        }

        // Always invalidated so onPrepareOptionsMenu recomputes whether apply is enabled from the
        // adapter's checked position.
        getActivity().invalidateOptionsMenu();
    }

    private void addToExistingPlaylist(long trackListId) throws RemoteException, OperationApplicationException {
        // Stops at the first track already in the playlist and shows a confirmation instead of
        // adding anything. The playlist id travels in the dialog's arguments so its OK handler can
        // read it back. If the user confirms, every track is added, including ones already
        // present.
        for (int i = 0; i < mTrackIds.length; i++) {
            if (DatabaseUtils.customPlaylistContainsTrack(trackListId, mTrackIds[i])) {
                AlertDialog dialog = AlertDialog.newInstance(
                        R.string.add_to_playlist_title,
                        getString(R.string.playlist_already_contains_tracks));
                dialog.show(getFragmentManager(), null);
                dialog.setOkButtonText(R.string.add);
                final Bundle bundle = dialog.getArguments();
                bundle.putLong("trackListId", trackListId);
                dialog.setArguments(bundle);
                dialog.setId(DialogIdEnum.AddToExistingPlaylistDialog);
                initDialogFragments(dialog);
                return;
            }
        }

        // Reached only when no track is in the playlist yet; database errors propagate to
        // onOptionsItemSelected.
        DatabaseUtils.addMultipleToExistingPlaylist(trackListId, mTrackIds);
        if (mTrackIds.length == 1) {
            ToastUtils.makeToast(getString(R.string.added_to_playlist));
        } else {
            ToastUtils.makeToast(getString(R.string.added_to_playlist_multiple));
        }
        closeFragment();
    }

    private void addToNewPlaylist() {
        // prevent opening another dialog if an ok/cancel dialog is already shown
        final String okCancelDialogTag = "ok_cancel_dialog";
        // Returns early if a fragment with this tag already exists, so no second name dialog is
        // opened on top of it.
        if (getFragmentManager().findFragmentByTag(okCancelDialogTag) != null) {
            return;
        }

        InputDialog newPlaylistNameDialog = InputDialog.newInstance(R.string.enter_playlist_name);
        newPlaylistNameDialog.show(getFragmentManager(), null);
        // Setting the id lets initDialogFragments attach the new-playlist listeners.
        newPlaylistNameDialog.setId(DialogIdEnum.AddToNewPlayListNameDialog);
        initDialogFragments(newPlaylistNameDialog);
    }

    private void closeFragment() {
        if (mFromPreview) {
            getActivity().finish();
        } else {
            FragmentManager manager = getFragmentManager();
            if (manager != null) {
                manager.popBackStack();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Sort order:  Ascending, by name
        final String[] projection = {"_id",
                "name",
                "type",
                "data1"};
        String selection = "type=?" + " AND " +
                "track_lists.excluded" + " = 0";
        // Playlist type is stored as the enum ordinal, so only CUSTOM lists match; excluded lists
        // are filtered out as well.
        String[] selectionArgs = {String.valueOf(TrackList.Type.CUSTOM.ordinal())};
        String sortOrder =
                "name" + " COLLATE LOCALIZED ASC";

        return new CursorLoader(
                getActivity(),   // Parent activity context
                MusicLibraryProvider.TrackLists.TrackListsEntry.CONTENT_URI,        // URI
                projection,                // Projection to return
                selection,                 // Selection clause
                selectionArgs,             // Selection arguments
                sortOrder                  // Sort order
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // Posted so the saved checked position is applied after the RecyclerView has taken the new
        // cursor.
        mContentView.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.setItemPositionChecked(mCurrentAdapterPosition);
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so it holds nothing the loader is about to close.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.apply, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_apply);
        // A position of 0 or less means either the new-playlist row or no existing playlist is
        // checked, so apply stays disabled.
        if (mAdapter.getCheckedItemPosition() > 0) {
            item.setEnabled(true);
        } else {
            item.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_apply) {
            try {
                // The adapter's item id for the checked row is used as the playlist id.
                addToExistingPlaylist(mContentView.getAdapter().getItemId(mAdapter.getCheckedItemPosition()));
            } catch (RemoteException | OperationApplicationException e) {
                Logger.e(TAG, e);
                // Any failure is only logged and toasted, and the fragment stays open so the user
                // can retry.
                ToastUtils.makeToast(mTrackIds.length > 1
                        ? getString(R.string.failed_add_tracks_to_playlist)
                        : getString(R.string.failed_add_track_to_playlist));
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActionBarTitlePressed() {
        closeFragment();
    }

    @Override
    public void initDialogFragments(final AbstractOkCancelDialog dialog) {
        // Dispatches on dialog id so each dialog gets its button listeners; other ids are left
        // untouched.
        switch (dialog.getDialogId()) {
            case AddToNewPlayListNameDialog:
                initAddToNewPlaylistDialog(dialog);
                break;
            case AddToExistingPlaylistDialog:
                initAddToExistingPlaylistDialog(dialog);
                break;
            default:
                break;
        }
    }

    /**
     * Add tracks to new playlist. Checks if playlist with the same name is already exits and name is not empty string.
     * If playlist already exists then shows toast message with appropriate information; an empty name is ignored.
     * Playlist is creating in background, then toast message with the result shows and current fragment is closing.
     * @param dialog - playlist name dialog
     */
    private void initAddToNewPlaylistDialog(final AbstractOkCancelDialog dialog) {
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before comparison, so "  Rock " is checked and stored as "Rock".
                final String playListName = StringUtils.trim(((InputDialog) dialog).getEnteredValue());
                final Set<String> availableCustomPlaylistsNames = DatabaseUtils.getExistingCustomTrackListsNames();
                // Existing names are checked before empty ones; in both cases the dialog stays
                // open for a new entry.
                if (availableCustomPlaylistsNames.contains(playListName)) {
                    ToastUtils.makeToast(R.string.playlist_already_exists);

                } else if (TextUtils.isEmpty(playListName)) {
                    // do nothing if empty name of playlist
                    return;

                } else {
                    // The name dialog is dismissed before the write starts, so only the progress
                    // dialog remains while it runs.
                    dialog.dismiss();

                    showProgressDialog();
                    // The insert runs on an io thread and the result is delivered on the main
                    // thread, where toasts and dialogs can be touched.
                    Single.fromCallable(() -> DatabaseUtils.addPlaylistToDatabase(playListName, mTrackIds))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(insertResult -> {
                                onAddingToNewPlaylistSucceed(insertResult.isOperationSucceed());
                            });
                }
            }
        });

        dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     *
     * @param success - true if creating of playlist was successful, otherwise - false
     */
    private void onAddingToNewPlaylistSucceed(boolean success) {
        if (success) {
            // The result toast is shown before the attachment check, so the user sees it even if
            // the fragment was detached during the write.
            ToastUtils.makeToast(R.string.playlist_created);
        } else {
            ToastUtils.makeToast(R.string.playlist_creation_failed);
        }

        // When detached, the method stops here and the fragment is not closed. The progress
        // dialog made again with the new activity has closed itself.
        if (!isAdded()) {
            // fragment is not attached
            return;
        }

        // Dismissed only while attached, since the dialog was shown through the activity's
        // fragment manager.
        dismissProgressDialog();
        if (!success) {
            return;
        }
        // On success a second toast confirms the tracks were added, then the screen closes.
        ToastUtils.makeToast(getString(R.string.added_to_playlist));
        closeFragment();
    }

    private void initAddToExistingPlaylistDialog(AbstractOkCancelDialog dialog) {
        // Read back from the arguments stored when the confirmation dialog was created.
        final long trackListId = dialog.getArguments().getLong("trackListId");
        dialog.setOnOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Confirming adds every track, including those already in the playlist.
                addTracksToPlaylistAndCloseFragment(trackListId);
            }
        });

        dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void showProgressDialog() {
        // One instance is reused, so repeated calls show the same dialog object.
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.newInstance();
        }
        final AppCompatActivity mainActivity = getMainActivity();
        // Without an activity or fragment manager the dialog is not shown, and the write still
        // runs.
        if (mainActivity == null) {
            return;
        }
        final FragmentManager activityFragmentManager = mainActivity.getSupportFragmentManager();
        if (activityFragmentManager == null) {
            return;
        }
        mProgressDialog.show(activityFragmentManager, null);
    }

    private void dismissProgressDialog() {
        if (mProgressDialog == null) {
            return;
        }
        mProgressDialog.dismiss();
    }

    private void addTracksToPlaylistAndCloseFragment(long playlistId) {
        // Without track ids there is nothing to add, so the screen just closes.
        if (mTrackIds == null) {
            closeFragment();
            return;
        }

        boolean success = true;
        try {
            DatabaseUtils.addMultipleToExistingPlaylist(playlistId, mTrackIds);
        } catch (RemoteException | OperationApplicationException e) {
            Logger.e(TAG, e);
            success = false;
        }

        // getString needs an attached fragment, so a detached fragment skips the toast and the
        // close.
        if (getActivity() == null) {
            return;
        }
        final String toastText;
        if (success) {
            // Singular or plural text by count; for example three ids pick the "multiple" string.
            toastText = mTrackIds.length > 1
                    ? getString(R.string.added_to_playlist_multiple)
                    : getString(R.string.added_to_playlist);
        } else {
            toastText = mTrackIds.length > 1
                    ? getString(R.string.failed_add_tracks_to_playlist)
                    : getString(R.string.failed_add_track_to_playlist);
        }
        ToastUtils.makeToast(toastText);
        closeFragment();
    }
}
