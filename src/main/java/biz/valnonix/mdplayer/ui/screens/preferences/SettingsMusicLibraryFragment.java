/*
 * A settings screen that chooses where the music library comes from: either all music on the
 * device, or a list of source folders the user picked, read from a content provider table.
 * onCreateView reads the saved mode from MDPlayerPreferences and applies it through
 * checkAllMusicChk. It then starts a cursor loader over the source-folders URI, and the results
 * feed SelectedFoldersAdapter. Folders the user marks for removal only collect in a shared id set.
 * delete() passes that set to the database when switching to all-music mode and on every pause. On
 * pause, a library scan starts if mSettingsChanged is set. On Android M and later, storage
 * permission is requested at most once per asked cycle.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import biz.valnonix.mdplayer.MDPlayerApplication;
import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.CursorRecyclerViewAdapter;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.database.MusicGrabberService;
import biz.valnonix.mdplayer.database.MusicLibraryProvider;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.CustomFontSpanner;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.storage.StorageUtils;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.views.CheckableFrameLayout;
import biz.valnonix.mdplayer.ui.views.SimpleDividerItemDecoration;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.io.File;
import java.util.HashSet;

public class SettingsMusicLibraryFragment extends AbstractLibraryFragment implements
    LoaderManager.LoaderCallbacks<Cursor>, ActionBarTitlePressedListener {
  private static final String TAG = SettingsMusicLibraryFragment.class.getSimpleName();
  
  /**
   * Bundle key for mAlreadyAskedForStoragePermission. A fragment recreated while the system
   * permission dialog is showing therefore does not request again.
   */
  private static final String STORAGE_PERMISSION_DIALOG_OPEN_KEY = "storage_dialog_key";
  
  /**
   * Request code passed with the permission request and matched in onRequestPermissionsResult.
   */
  private static final int PERMISSIONS_REQUEST_WRITE_STORAGE = 101;
  
  @BindView(R.id.settings_music_library_current_mode)
  TextView mCurrentMode;
  
  @BindView(R.id.settings_music_library_select_folders_label)
  TextView mAddSourceLabel;
  
  @BindView(R.id.settings_music_library_chk)
  CheckBox mAllMusicChk;
  
  @BindView(R.id.settings_music_library_select_folders_btn)
  LinearLayout mAddFolder;
  
  @BindView(R.id.settings_music_library_layout)
  CheckableFrameLayout mAllMusicLayout;
  
  @BindView(android.R.id.list)
  RecyclerView mContentView;
  
  /**
   * Shown when the loaded cursor has zero rows and hidden otherwise; see onLoadFinished.
   */
  protected View mEmptyView;
  
  /**
   * Ids of source-folder rows the user marked for removal. It is shared by the adapter's click
   * handlers, which toggle ids in and out, and by delete(). Being a set, an id can be present only
   * once.
   */
  private final HashSet<Long> mFoldersIdsForDelete = new HashSet<>();
  
  /**
   * mSettingsChanged records whether the current all-music choice differs from mInitSourceChecked,
   * the choice read in onCreateView. onPause uses it to decide whether to rescan.
   */
  private boolean mSettingsChanged = false;
  private boolean mInitSourceChecked = false;
  
  /**
   * True between issuing a storage permission request and receiving its result. It is saved in
   * onSaveInstanceState so the request is not repeated after recreation.
   */
  private boolean mAlreadyAskedForStoragePermission = false;
  
  
  private SelectedFoldersAdapter mAdapter;
  
  public static SettingsMusicLibraryFragment newInstance() {
    return new SettingsMusicLibraryFragment();
  }

  /**
   * Tapping the whole row toggles the layout and mirrors the new state onto the checkbox, then
   * runs the same logic as a direct checkbox click. The checkbox must be updated first, because
   * checkAllMusicChk reads its state.
   */
  @OnClick(R.id.settings_music_library_layout)
  void checkAllMusicLayout() {
    mAllMusicLayout.toggle();
    mAllMusicChk.setChecked(mAllMusicLayout.isChecked());
    checkAllMusicChk();
  }
  
  @OnClick(R.id.settings_music_library_chk)
  void checkAllMusicChk() {
    // Example: the screen opens in all-music mode, so the initial state is true. Unchecking sets
    // changed to true. Checking again sets it back to false, so toggling back and forth before
    // leaving starts no scan.
    mSettingsChanged = mInitSourceChecked != mAllMusicChk.isChecked();
    
    if (mAllMusicChk.isChecked()) {
      // All-music mode saves custom sources as disabled, greys out the rows and the add button,
      // and immediately passes the marked folders to delete(). notifyDataSetChanged then rebinds
      // the rows, because bindView reads mAllItemsEnabled.
      MDPlayerPreferences.saveMusicCustomSourcesEnabled(false);
      mCurrentMode.setText(R.string.all_music_from_device);
      mAllMusicLayout.setChecked(true);
      mAdapter.setAllItemsEnabled(false);
      mAddFolder.setEnabled(false);
      delete();
      mAdapter.notifyDataSetChanged();
    } else {
      // Manual mode re-enables the folder rows and the add button. Marked folders stay pending
      // until delete() runs on pause.
      MDPlayerPreferences.saveMusicCustomSourcesEnabled(true);
      mCurrentMode.setText(R.string.manually_selected_sources);
      mAllMusicLayout.setChecked(false);
      mAddFolder.setEnabled(true);
      mAdapter.setAllItemsEnabled(true);
      mAdapter.notifyDataSetChanged();
    }
    // The font span is applied again after either branch, because setText above has just replaced
    // the text.
    CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_LIGHT, mCurrentMode);
  }
  
  @OnClick(R.id.settings_music_library_select_folders_btn)
  void openAddSourceFolderFragment() {
    // Pushes AddSourceFolderFragment onto the back stack with this fragment's TAG. Leaving this
    // screen triggers onPause, which flushes the pending deletions.
    MiscUtils.addSettingsSubFragmentWithBackStack(getFragmentManager(), TAG, new AddSourceFolderFragment());
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runtime permissions exist only from API 23, so older versions skip the check entirely.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      checkStoragePermission(savedInstanceState);
    }
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_settings_music_library, container, false);
    
    ButterKnife.bind(this, rootView);

    StorageUtils.getStoragePaths();
    
    Toolbar toolbar = rootView.findViewById(R.id.toolbar);
    ((MainFragmentHolderActivity) getActivity()).setSupportActionBar(toolbar);
    
    CustomFontSpanner.setFontSpan(CustomFontSpanner.CustomTypeface.TYPEFACE_ROBOTO_CONDENCED_REGULAR, 
        (TextView) rootView.findViewById(R.id.settings_music_library_current_mode_title),
        mAddSourceLabel);
    
    mEmptyView = rootView.findViewById(android.R.id.empty);
    
    ((TextView) mEmptyView.findViewById(android.R.id.text1)).setText(
        R.string.no_source_folders);
    ((ImageView) mEmptyView.findViewById(android.R.id.icon)).setImageResource(
        R.drawable.settings_ic_no_sources);
    
    // The adapter must exist before checkAllMusicChk runs below, because that method calls
    // setAllItemsEnabled and notifyDataSetChanged on it.
    mAdapter = new SelectedFoldersAdapter(rootView.getContext());
    mContentView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
    mContentView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    mContentView.setAdapter(mAdapter);
    
    // The preference stores "custom sources enabled", and the checkbox means the opposite (all
    // music), hence the negation. Because the checkbox is set to this same value, the following
    // checkAllMusicChk call leaves mSettingsChanged false.
    mInitSourceChecked = !MDPlayerPreferences.getMusicCustomSourcesEnabled();
    mAllMusicChk.setChecked(mInitSourceChecked);
    checkAllMusicChk();
    
    // Loader id 0 with no arguments. Its cursor arrives in onLoadFinished.
    LoaderManager.getInstance(this).initLoader(0, null, this);
    
    return rootView;
  }

  @NonNull
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Queries the whole source-folder table: every column, no filter, and the provider's default
    // order. bindView needs the _ID and "path" columns.
    return new CursorLoader(getActivity(),
        MusicLibraryProvider.SourceFolders.SourceFoldersEntry.CONTENT_URI,
        null /* projection */,
        null /* selection */,
        null /* selection args */,
        null /* sort order*/);
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
    // A cursor with zero rows shows the empty view. Any other count hides it so the list is
    // visible.
    mEmptyView.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);
    mAdapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    // Swapping in null makes the adapter stop using the cursor the loader is releasing.
    mAdapter.swapCursor(null);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Pending removals are flushed on every pause, so marks take effect whether the user leaves
    // the screen or sends the app to the background.
    delete();
    if (mSettingsChanged) {
      MusicGrabberService.startScan();
    }
  }
  
  /**
   * The whole set is passed to DatabaseUtils.deleteSourceFolders, even when it is empty. The set
   * is not cleared here, so the same ids are passed again on later calls. When at least one id is
   * marked, mSettingsChanged becomes false, so that pause starts no scan.
   */
  private void delete() {
    DatabaseUtils.deleteSourceFolders(mFoldersIdsForDelete);
    if (mFoldersIdsForDelete.size() > 0) {
      mSettingsChanged = false;
    }
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // Lets this fragment take part in the options menu while it is shown.
    setHasOptionsMenu(true);

    MainFragmentHolderActivity activity = (MainFragmentHolderActivity) getActivity();
    activity.setActionBarTitle(R.string.settings_music_library_settings);
    activity.setUpIndicatorEnabled(true);
  }

  @Override
  public void onActionBarTitlePressed() {
    // Pressing the action bar title returns to the previous settings screen by popping the back
    // stack.
    getFragmentManager().popBackStack();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(STORAGE_PERMISSION_DIALOG_OPEN_KEY, mAlreadyAskedForStoragePermission);
  }
  
  @TargetApi(Build.VERSION_CODES.M)
  private void checkStoragePermission(Bundle savedInstanceState) {
    // The flag is restored from saved state before the decision below. Without this, a recreated
    // fragment would show the request a second time.
    if (savedInstanceState != null) {
      mAlreadyAskedForStoragePermission = savedInstanceState.getBoolean(
          STORAGE_PERMISSION_DIALOG_OPEN_KEY, false);
    }
    // Requests only when no request is outstanding and read/write storage permission is missing.
    // The flag is set before the request is issued.
    if (!mAlreadyAskedForStoragePermission && !StorageUtils.hasRWStoragePermission(getActivity())) {
      mAlreadyAskedForStoragePermission = true;
      StorageUtils.requestWriteStoragePermission(this, SettingsMusicLibraryFragment.PERMISSIONS_REQUEST_WRITE_STORAGE);
    }
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    switch (requestCode) {
      case SettingsMusicLibraryFragment.PERMISSIONS_REQUEST_WRITE_STORAGE:
        // The loader is initialized only when the first permission in the result was granted.
        // Denial, or an empty result from a cancelled dialog, loads nothing. The flag is cleared
        // for any outcome, so a later check can ask again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          getLoaderManager().initLoader(0, null, this);
        }
        mAlreadyAskedForStoragePermission = false;
        break;
    }
  }
  
  @Override
  public boolean isBottomPanelEnabled() {
    // Always true for this screen.
    return true;
  }

  
  /**
   * Each row shows a folder's display name and a button that marks or unmarks it for removal. The
   * marked state lives in the outer mFoldersIdsForDelete, so it survives view recycling and cursor
   * swaps.
   */
  private class SelectedFoldersAdapter extends CursorRecyclerViewAdapter {
    private boolean mAllItemsEnabled;
    
    public SelectedFoldersAdapter(Context context) {
      super(context, R.layout.list_item_settings_folder_delete);
    }
    
    @Override
    public void bindView(View rootView, Cursor cursor) {
      // Columns are looked up by name on each bind. The id is boxed to Long so it matches the set
      // and can be stored as a view tag.
      final Long id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
      String path = cursor.getString(cursor.getColumnIndex("path"));
      File pathFile = new File(path);
      // Prefers StorageUtils' custom name for the path. When that is empty, it falls back to the
      // full path string.
      String fileName = StorageUtils.getCustomStorageName(pathFile);
      if (TextUtils.isEmpty(fileName)) {
        fileName = pathFile.getPath();
      }
      
      ImageView deleteBtn = rootView.findViewById(R.id.image_btn);
      // The row id is stored in the button's tag because views are recycled. The click handler
      // reads the id from the clicked view rather than from this bind.
      deleteBtn.setEnabled(mAllItemsEnabled);
      deleteBtn.setTag(id);
      
      TextView label = rootView.findViewById(R.id.label1);
      label.setEnabled(mAllItemsEnabled);
      
      // A marked row shows the restore icon, a disabled label, and the "deleted" string in place
      // of its name.
      if (mFoldersIdsForDelete.contains(id)) {
        deleteBtn.setImageResource(R.drawable.btn_return_list_view_settings);
        label.setEnabled(false);
        fileName = MDPlayerApplication.getInstance().getString(R.string.deleted);
      } else {
        deleteBtn.setImageResource(R.drawable.btn_delete);
      }
      
      label.setText(CustomFontSpanner.getFontSpannedCharSequence(fileName));
  
      deleteBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clicking toggles membership. For example, id 7 that is not in the set is added and
          // shows the restore icon; a second click removes it. notifyDataSetChanged then rebinds
          // every row so the label text and enabled state match the set.
          Long sourceId = (Long) v.getTag();
          
          if (mFoldersIdsForDelete.contains(sourceId)) {
            ((ImageView) v).setImageResource(R.drawable.btn_delete);
            mFoldersIdsForDelete.remove(sourceId);
          } else {
            ((ImageView) v).setImageResource(R.drawable.btn_return_list_view_settings);
            mFoldersIdsForDelete.add(sourceId);
          }
          notifyDataSetChanged();
        }
      });
    }
    
    /**
     * Only stores the flag; the caller must call notifyDataSetChanged for rows to reflect it.
     */
    public void setAllItemsEnabled(boolean enabled) {
      mAllItemsEnabled = enabled;
    }
  }
}
