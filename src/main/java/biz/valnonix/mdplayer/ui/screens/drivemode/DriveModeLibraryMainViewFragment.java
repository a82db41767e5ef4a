/*
 * Drive-mode start screen of the music library. Six category buttons open all music, favorites,
 * most played, folders and playlists, genres or artists, each by adding a new fragment to the back
 * stack under this fragment's TAG. Clicks arrive through the ButterKnife binding made in
 * onCreateView. onViewCreated hides the favorites and most-played blocks when those lists are
 * empty and sorts the six blocks into two width equalizers, one per row. onResume decides from the
 * playback state whether the up indicator shows, and a press on the title opens the playback
 * screen.
 */
package biz.valnonix.mdplayer.ui.screens.drivemode;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.MiscUtils;
import biz.valnonix.mdplayer.misc.ViewBlocksWidthEqualizer;
import biz.valnonix.mdplayer.models.TrackList;
import biz.valnonix.mdplayer.playback.PlaybackManager;
import biz.valnonix.mdplayer.preferences.MDPlayerPreferences;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.TrackListsManager;

import butterknife.ButterKnife;
import butterknife.OnClick;

public class DriveModeLibraryMainViewFragment extends DriveModeAbstractFragment implements ActionBarTitlePressedListener {
	
	private static final String TAG = DriveModeLibraryMainViewFragment.class.getSimpleName();
	
	/**
	 * Orientation captured in onCreateView and passed to setPlayBackFragment when the title is
	 * pressed, so the playback screen is added for the current orientation.
	 */
	private boolean mIsLandOrientation;
	
	@OnClick(R.id.btn_category_all_music)
	void openAllMusicList() {
		startTracksViewFragment(TrackListsManager.getAllMusicTrackList());
	}
	
	@OnClick(R.id.btn_category_favorites)
	void openFavoritesList() {
		// A click does nothing when there are no favorites. The same check in onViewCreated hides
		// this category's block.
		if (DatabaseUtils.hasFavorites()) {
			startTracksViewFragment(TrackListsManager.getFavoritesTrackList());
		}
	}
	
	@OnClick(R.id.btn_category_most_listening)
	void openMostListeningList() {
		// Ignored when hasMostPlayed reports no entries, which mirrors the visibility check in
		// onViewCreated.
		if (DatabaseUtils.hasMostPlayed()) {
			startTracksViewFragment(TrackListsManager.getMostListeningTrackList());
		}
	}
	
	@OnClick(R.id.btn_category_playlists)
	void openFoldersAndPlaylistsList() {
		MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, new DriveModeFoldersPlaylistsViewFragment(), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}
	
	@OnClick(R.id.btn_category_genres)
	void openGenresList() {
		MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, new DriveModeLibraryGenresViewFragment(), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}
	
	@OnClick(R.id.btn_category_artists)
	void openArtistsList() {
		MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, new DriveModeLibraryArtistsViewFragment(), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}
	
	/**
	 * Shared by the all music, favorites and most played buttons; each pushes a track list screen
	 * on top of this one.
	 */
	private void startTracksViewFragment(TrackList trackList) {
		MiscUtils.addFragmentWithBackStack(getFragmentManager(), TAG, DriveModeLibraryTracksViewListFragment.newInstance(trackList, false), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_library_main_drivemode, container, false);
		// Binding has to follow inflation, because the click handlers are attached to views found
		// in this layout.
		ButterKnife.bind(this, view);
		mIsLandOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		Toolbar toolbar = view.findViewById(R.id.toolbar);
		((MainFragmentHolderActivity) getActivity()).setSupportActionBar(toolbar);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Blocks are grouped per row: all music, genres and favorites in the first, and playlists,
		// artists and most played in the second. A hidden block is still added to its row.
		ViewBlocksWidthEqualizer firstRowEqualaizer = new ViewBlocksWidthEqualizer();
		ViewBlocksWidthEqualizer secondRowEqualaizer = new ViewBlocksWidthEqualizer();
		// Only the alignment block inside the button is hidden, not the button view itself, which
		// is why the click handlers repeat the same data check.
		View favoritesCategory = view.findViewById(R.id.btn_category_favorites).findViewById(R.id.block_for_alignment);
		favoritesCategory.setVisibility( DatabaseUtils.hasFavorites() ? View.VISIBLE : View.GONE);
		View mostMostListeningCategory = view.findViewById(R.id.btn_category_most_listening).findViewById(R.id.block_for_alignment);
		mostMostListeningCategory.setVisibility(!DatabaseUtils.hasMostPlayed() ? View.GONE : View.VISIBLE);
		firstRowEqualaizer.addBlock(view.findViewById(R.id.btn_category_all_music).findViewById(R.id.block_for_alignment));
		firstRowEqualaizer.addBlock(view.findViewById(R.id.btn_category_genres).findViewById(R.id.block_for_alignment));
		firstRowEqualaizer.addBlock(favoritesCategory);
		secondRowEqualaizer.addBlock(view.findViewById(R.id.btn_category_playlists).findViewById(R.id.block_for_alignment));
		secondRowEqualaizer.addBlock(view.findViewById(R.id.btn_category_artists).findViewById(R.id.block_for_alignment));
		secondRowEqualaizer.addBlock(mostMostListeningCategory);
	}
	
	@Override
	public void onResume() {
		// Runs after onActivityCreated has enabled the indicator, so this playback-based choice is
		// the one that stays on screen.
		showHomeBackArrow();
		super.onResume();
	}
	
	private void showHomeBackArrow() {
		MainFragmentHolderActivity mainActivity = (MainFragmentHolderActivity) getActivity();
		// The indicator is hidden only when the current playback list is empty and there is either
		// no service or one that is not playing. For example, an empty list with a bound, playing
		// service still shows it.
		if (PlaybackManager.getInstance().getCurrentPlaybackList().isEmpty()
				&& (mPlaybackService == null || !mPlaybackService.isPlaying())) {
			mainActivity.setUpIndicatorEnabled(false);
		} else {
			mainActivity.setUpIndicatorEnabled(true);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		MainFragmentHolderActivity activity = ((MainFragmentHolderActivity) getActivity());
		activity.setActionBarTitle(R.string.music_library);
		activity.setUpIndicatorEnabled(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.drivemode, menu);
		setOnScreenIcon(menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	protected void setOnScreenIcon(Menu menu) {
		// Assumes the drivemode menu's second item is the keep-screen-on toggle. Its icon follows
		// the stored preference, on or off.
		MenuItem item = menu.getItem(1);
		boolean keepScreenOn = MDPlayerPreferences.getDriveModeKeepScreenOn();
		if (keepScreenOn) {
			item.setIcon(R.drawable.btn_keep_screen_on);
		} else {
			item.setIcon(R.drawable.btn_keep_screen_off);
		}
	}

	@Override
	public boolean isBottomPanelEnabled() {
		return true;
	}

	@Override
	public void onActionBarTitlePressed() {
		MiscUtils.setPlayBackFragment(getFragmentManager(), this, new DriveModePlaybackFragment(), mIsLandOrientation);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		//set target fragment to null before the state is saved
		setTargetFragment(null, -1);
	}

}
