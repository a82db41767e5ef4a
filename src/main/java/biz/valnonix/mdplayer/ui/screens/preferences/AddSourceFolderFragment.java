/*
 * Lets the user browse folders and check which ones are media source folders, then writes the
 * changes to the database. Browsing starts at a pseudo-root that lists storage paths, and each
 * step down pushes the current folder onto a history stack. The checked paths live in
 * mSelectedFolders, which the adapter callbacks both read and change. On Apply, the selection is
 * compared with the copy taken when the view was created, and only the differences are passed to
 * DatabaseUtils. The current folder, the history and the selection go into the saved state and are
 * read back in onCreateView.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.AddSourceFolderAdapter;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.storage.NotHiddenMediaFoldersFileFilter;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.views.RecyclerScrollAwareDelegate;
import biz.valnonix.mdplayer.ui.views.SimpleDividerItemDecoration;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class AddSourceFolderFragment extends AbstractLibraryFragment implements View.OnClickListener,
        ActionBarTitlePressedListener {


    /**
     * Bundle keys for the three pieces of browsing state written in onSaveInstanceState.
     */
    private static final String PREVIOUS_DIRS = "previous_dirs";
    private static final String CUR_FILE = "cur_file";
    private static final String SELECTED_FOLDERS = "selected_folders";

    @BindView(android.R.id.list)
    RecyclerView mContentView;
    /**
     * Copy of mSelectedFolders taken in onCreateView; it is the baseline that addSourceFolders
     * diffs against.
     */
    private HashSet<String> mSourceFolders;
    private File mCurrentFolder;
    /**
     * Acts as the top level: when it is the current folder, updateList shows storage paths instead
     * of listing "/".
     */
    private final File mRootFolder = new File( "/" );
    /**
     * Folders visited before the current one. onClick pushes onto it when going down, and
     * directoryUp pops from it.
     */
    private ArrayDeque<File> mPreviousDirs;
    private AddSourceFolderAdapter mAdapter;

    /**
     * Absolute paths of the folders currently checked; this set drives the highlights and the
     * enabled state of Apply.
     */
    private HashSet<String> mSelectedFolders;

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // File, ArrayDeque and HashSet are all Serializable, so the three values can go into the
        // Bundle directly.
        outState.putSerializable( CUR_FILE, mCurrentFolder );
        outState.putSerializable( PREVIOUS_DIRS, mPreviousDirs );
        outState.putSerializable( SELECTED_FOLDERS, mSelectedFolders );

        super.onSaveInstanceState( outState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {

        View root = inflater.inflate( R.layout.list_view_library_file_system_media_folders, container, false );

        ButterKnife.bind( this, root );

        Toolbar toolbar = root.findViewById( R.id.toolbar );
        ( (MainFragmentHolderActivity) getActivity() ).setSupportActionBar( toolbar );

        // The top padding equals the action bar height plus the status bar height, so the first
        // row starts below both.
        int topPadding = getResources().getDimensionPixelSize( R.dimen.action_bar_size ) + MDPlayerApplication.getStatusBarHeight();

        mContentView.setPadding( mContentView.getPaddingLeft(), topPadding, mContentView.getPaddingRight(), mContentView.getPaddingBottom() );

        // After recreation the saved browsing state is used; otherwise browsing starts at the
        // pseudo-root with an empty history and the stored source folders.
        if ( savedInstanceState != null ) {

            mCurrentFolder = (File) savedInstanceState.getSerializable( CUR_FILE );
            mPreviousDirs = (ArrayDeque<File>) savedInstanceState.getSerializable( PREVIOUS_DIRS );
            mSelectedFolders = (HashSet<String>) savedInstanceState.getSerializable( SELECTED_FOLDERS );

        } else {
            mCurrentFolder = mRootFolder;
            mPreviousDirs = new ArrayDeque<>();

            // Store currently selected folders (source folders)
            mSelectedFolders = DatabaseUtils.getSourceFolders();
        }
        // Anonymous subclass, so the adapter's callbacks work directly on this fragment's
        // selection set.
        mAdapter = new AddSourceFolderAdapter( root.getContext() ) {

            @Override
            public void onCheckClick( File item, boolean isChecked ) {

                // Unchecking removes the item's path and every selected path beneath it, so
                // folders selected beneath it are dropped as well.
                if ( isChecked ) {
                    mSelectedFolders.add( item.getAbsolutePath() );
                } else {
                    Iterator<String> iterator = mSelectedFolders.iterator();
                    while ( iterator.hasNext() ) {
                        String next = iterator.next();
                        // Appending the separator keeps siblings that share a prefix. Unchecking
                        // /sdcard/Music removes /sdcard/Music/Rock, but it leaves /sdcard/Music2
                        // selected.
                        if ( next.equals( item.getAbsolutePath() ) || next.startsWith( item.getAbsolutePath() + File.separator ) ) {
                            iterator.remove();
                        }
                    }
                }

                // Forces onPrepareOptionsMenu to run again, so Apply follows the new selection
                // size.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public AddSourceFolderAdapter.Highlight getHighlight( File file ) {

                if ( mSelectedFolders.contains( file.getPath() ) ) {
                    return Highlight.fully;
                } else {
                    File[] files = file.listFiles( new NotHiddenMediaFoldersFileFilter() );

                    if ( files != null ) {
                        for ( File f : files ) {
                            for ( String folder : mSelectedFolders ) {
                                if ( folder.equals( f.getPath() ) || folder.startsWith( f.getPath() + File.separator ) ) {
                                    return Highlight.partial;
                                }
                            }
                        }
                    } else {
                        return Highlight.none;
                    }
                }
                return Highlight.none;
            }
        };

        mContentView.setLayoutManager( new LinearLayoutManager( getActivity() ) );
        mContentView.addItemDecoration( new SimpleDividerItemDecoration( getActivity() ) );
        mContentView.setAdapter( mAdapter );

        mAdapter.setOnClickListener( this );

        // Taken after the selection is set, whether it came from the Bundle or the database.
        mSourceFolders = new HashSet<>();
        mSourceFolders.addAll( mSelectedFolders );

        // Runs only now because updateList needs both mAdapter and mCurrentFolder.
        updateList();

        getMainActivity().getBottomPanelController().setRecyclerScrollAwareDelegate( (RecyclerScrollAwareDelegate) root.findViewById( R.id.recycler_scroll_aware_delegate ) );
        return root;
    }

    /**
     * Chooses the rows for the current folder. At the pseudo-root these are storage paths with the
     * up row hidden; anywhere else they are the filtered subfolders with the up row shown. A null
     * listing becomes an empty list. The rows are sorted in File's natural path order before the
     * title is set and the adapter is refreshed.
     */
    private void updateList() {

        File[] folders;
        if ( mCurrentFolder.equals( mRootFolder ) ) {
            folders = StorageUtils.getStoragePaths();
            mAdapter.setUpButtonEnabled( false );
        } else {
            folders = mCurrentFolder.listFiles( new NotHiddenMediaFoldersFileFilter() );
            mAdapter.setUpButtonEnabled( true );
        }

        List<File> files = new ArrayList<>();

        if ( folders != null ) {
            for ( File file : folders ) {
                files.add( file );
            }
        }

        Collections.sort( files );
        mAdapter.setFolders( files );

        setTitle( mCurrentFolder.getPath() );

        mAdapter.notifyDataSetChanged();
    }

    private void directoryUp() {
        // Does nothing when the history is empty, so the view stays where it is.
        if ( mPreviousDirs.size() > 0 ) {
            mCurrentFolder = mPreviousDirs.pop();
            updateList();
        }
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // Without this call, onCreateOptionsMenu would not run and the Apply item would not
        // appear.
        setHasOptionsMenu( true );

        setTitle( mCurrentFolder.getPath() );
    }

    private void setTitle( CharSequence title ) {
        ( (MainFragmentHolderActivity) getActivity() ).setActionBarTitle( title );
    }

    @Override
    public void onClick( View view ) {

        // Position 0 counts as the up row only while the adapter shows one; every other position
        // is resolved through getItem.
        int index = mContentView.getChildAdapterPosition( view );

        if ( index == 0 && mAdapter.isUpButtonEnabled() ) {
            directoryUp();
        } else {
            File folder = mAdapter.getItem( index );
            // The current folder is pushed before it is replaced, so directoryUp returns to it.
            mPreviousDirs.push( mCurrentFolder );
            mCurrentFolder = new File( folder.getPath() );
            updateList();
        }

        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        inflater.inflate( R.menu.apply, menu );
        super.onCreateOptionsMenu( menu, inflater );
    }

    @Override
    public void onPrepareOptionsMenu( Menu menu ) {
        super.onPrepareOptionsMenu( menu );

        MenuItem item = menu.findItem( R.id.action_apply );
        // Apply stays disabled while nothing is checked.
        item.setEnabled( mSelectedFolders.size() > 0 );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case R.id.action_apply:
                addSourceFolders();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    private void addSourceFolders() {

        // Set differences against the baseline: with a baseline of {A, B} and a selection of {B,
        // C}, A is removed and C is added.
        HashSet<String> foldersToRemove = new HashSet<>( mSourceFolders );
        foldersToRemove.removeAll( mSelectedFolders );

        HashSet<String> foldersToAdd = new HashSet<>( mSelectedFolders );
        foldersToAdd.removeAll( mSourceFolders );

        DatabaseUtils.updateSourceFolders( foldersToAdd, foldersToRemove );

        // Leaves this screen once the database update call returns.
        getFragmentManager().popBackStack();

    }

    @Override
    public boolean isBottomPanelEnabled() {
        return true;
    }

    @Override
    public void onActionBarTitlePressed() {
        // At the pseudo-root, pressing the title closes the screen; deeper down it steps back to
        // the previously visited folder.
        if ( mCurrentFolder.equals( mRootFolder ) ) {
            getFragmentManager().popBackStack();
        } else {
            directoryUp();
        }
    }
}
