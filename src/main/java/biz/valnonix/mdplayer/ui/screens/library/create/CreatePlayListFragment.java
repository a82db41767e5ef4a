/*
 * Lets the user pick tracks, either for a new playlist or to add to an existing one when a
 * track-list id is given, from four checkable pages: tracks, folders, artists and genres. Checking
 * a folder, artist or genre looks up its track ids and checks them on the tracks page. Changes on
 * the tracks page are pushed back to the three category pages, and each tab label shows its page's
 * checked count. Apply writes the checked track ids on an io thread behind a progress dialog, then
 * shows a toast and pops the back stack. Entry and return animations frame the screen, and screen
 * touch stays locked until the entry slide ends.
 */
package biz.valnonix.mdplayer.ui.screens.library.create;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.adapters.CreatePlayListPagerAdapter;
import biz.valnonix.mdplayer.database.DatabaseUtils;
import biz.valnonix.mdplayer.dialogs.AbstractOkCancelDialog;
import biz.valnonix.mdplayer.dialogs.DialogIdEnum;
import biz.valnonix.mdplayer.dialogs.InputDialog;
import biz.valnonix.mdplayer.dialogs.ProgressDialog;
import biz.valnonix.mdplayer.misc.ActionBarTitlePressedListener;
import biz.valnonix.mdplayer.misc.BackPressedListener;
import biz.valnonix.mdplayer.misc.DialogFragmentsInit;
import biz.valnonix.mdplayer.misc.ToastUtils;
import biz.valnonix.mdplayer.ui.screens.MainFragmentHolderActivity;
import biz.valnonix.mdplayer.ui.screens.library.AbstractLibraryFragment;
import biz.valnonix.mdplayer.ui.views.SimpleAnimationListener;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class CreatePlayListFragment extends AbstractLibraryFragment implements ActionBarTitlePressedListener, DialogFragmentsInit, BackPressedListener {
	private static final String TAG = CreatePlayListFragment.class.getSimpleName();

	/**
	 * Forwards every query change to whichever page is shown at that moment, so typing filters
	 * only the visible list. Submitting returns true and does nothing more, because filtering
	 * already happened while typing.
	 */
	private final SearchView.OnQueryTextListener mSearchListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextChange(String newText) {
			int selectedPagePosition = mViewPager.getCurrentItem();
			mPagerAdapter.getItem(selectedPagePosition).updateSearch(newText);

			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			return true;
		}
	};
	/**
	 * Resting translation for the toolbar title and button after the title swap animation.
	 */
	private static final float TOOLBAR_TRANSLATION_Y = 0;
	/**
	 * Divisor for the action bar height when sliding the old title out. For example, a 168 px
	 * action bar gives a 56 px slide.
	 */
	private static final int TRANSLATION_Y_MULTIPLIER = 3;
	private static final int ANIMATION_ALPHA_START = 0;
	private static final int ANIMATION_ALPHA_END = 1;
	/**
	 * With four pages, a limit of three keeps every page attached whichever one is shown, so
	 * cross-page checking can reach pages that are off screen.
	 */
	private static final int OFFSCREEN_PAGE_LIMIT = 3;
	/**
	 * These indices must match the order in which initViewPager adds the page fragments and
	 * initTabHost adds the tabs.
	 */
	private static final int PAGE_TRACKS = 0;
	private static final int PAGE_FOLDERS = 1;
	private static final int PAGE_ARTISTS = 2;
	private static final int PAGE_GENRES = 3;

	private CreatePlayListPagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private TabLayout mTabLayout;
	private TextView mTabTracks, mTabFolders, mTabArtists, mTabGenres;
	private BroadcastReceiver mReceiver;
	/**
	 * Broadcast actions handled by mReceiver, one per page. Each one refreshes that page's tab
	 * counter.
	 */
	private static final String CHECKABLE_ARTIST_CHANGED = "biz.valnonix.mdplayer.CHECKABLE_ARTIST_CHANGED";
	private static final String CHECKABLE_FOLDERS_CHANGED = "biz.valnonix.mdplayer.CHECKABLE_FOLDERS_CHANGED";
	private static final String CHECKABLE_GENRES_CHANGED = "biz.valnonix.mdplayer.CHECKABLE_GENRES_CHANGED";
	private static final String CHECKABLE_TRACKS_CHANGED = "biz.valnonix.mdplayer.CHECKABLE_TRACKS_CHANGED";
	private MenuItem mApply, mSelectAll;
	private TabLayout.OnTabSelectedListener onTabSelectedListener;
	/**
	 * Title shown once the entry animation ends. newInstance switches it to the add-tracks title.
	 */
	private int mTitleStringRes = R.string.create_playlist;
	/**
	 * -1 means a new playlist that is named through a dialog. Any other value is the existing list
	 * that apply adds the tracks to.
	 */
	private long mTrackListId = -1;

	private ProgressDialog mProgressDialog;

	private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

	/**
	 * Sets the fields directly on the new instance rather than through arguments, and picks the
	 * add-tracks title for an existing list.
	 */
	public static CreatePlayListFragment newInstance(long trackListId) {
		CreatePlayListFragment fragment = new CreatePlayListFragment();
		fragment.mTrackListId = trackListId;
		fragment.mTitleStringRes = R.string.add_tracks;

		return fragment;
	}

	/**
	 * Only acts when the host is MainFragmentHolderActivity, which owns the action bar title and
	 * the up indicator.
	 */
	private void initActionBar() {
		FragmentActivity activity = getActivity();

		if (activity != null && activity instanceof MainFragmentHolderActivity) {
			MainFragmentHolderActivity mainActivity = (MainFragmentHolderActivity) activity;
			mainActivity.setActionBarTitle(mTitleStringRes);
			mainActivity.setUpIndicatorEnabled(true);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this the menu callbacks below never run, and the search, select-all and apply
		// items would not exist.
		setHasOptionsMenu(true);
		// Resize mode lets the window shrink when the keyboard opens for the search field. onPause
		// replaces this mode.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Added here and removed in onPause, so tab selection only drives the pager while the
		// screen is resumed.
		mTabLayout.addOnTabSelectedListener(onTabSelectedListener);
		// Each page reports through its own Events. All four write to the same mSelectAll, so the
		// page that reports last sets the item's enabled state.
		mPagerAdapter.getItem(PAGE_TRACKS).setEvents(new AbstractCheckableListFragment.Events() {
			@Override
			public void onItemCheckedChanged(Object id, boolean checkedState) {

			}

			@Override
			public void onCheckedItemsChanged(long[] checkedIds) {
				// Hands every checked track id to the category pages, so each can mark its entries
				// from the current track selection.
				CreatePlayListFragment.this.checkCategories(checkedIds);

				mTabTracks.setText(String.valueOf(checkedIds.length));
				// Apply depends only on the tracks page, because only track ids are ever written
				// to the database.
				mApply.setEnabled(checkedIds.length > 0);
			}

			@Override
			public void onListItemsCountChanged(int listItemsCount) {
				mSelectAll.setEnabled(listItemsCount != 0);
			}

			@Override
			public void onAllChecked(boolean isAllChecked) {
				// The select-all icon reflects only the visible page, so a hidden page reporting
				// its state cannot overwrite it.
				if (mViewPager.getCurrentItem() == PAGE_TRACKS) {
					updateSelectAll(isAllChecked);
				}
			}
		});

		mPagerAdapter.getItem(PAGE_FOLDERS).setEvents(new AbstractCheckableListFragment.Events() {
			@Override
			public void onItemCheckedChanged(Object id, boolean checkedState) {
				// Folder ids arrive as boxed Long and are unboxed here. Artist and genre pages
				// pass their name as a String.
				trackFromFolders(((Long) id), checkedState);
			}

			@Override
			public void onCheckedItemsChanged(long[] checkedIds) {
				mTabFolders.setText(String.valueOf(checkedIds.length));
			}

			@Override
			public void onListItemsCountChanged(int listItemsCount) {
				mSelectAll.setEnabled(listItemsCount != 0);
			}

			@Override
			public void onAllChecked(boolean isAllChecked) {
				if (mViewPager.getCurrentItem() == PAGE_FOLDERS) {
					updateSelectAll(isAllChecked);
				}
			}
		});
		mPagerAdapter.getItem(PAGE_ARTISTS).setEvents(new AbstractCheckableListFragment.Events() {
			@Override
			public void onItemCheckedChanged(Object id, boolean checkedState) {
				tracksFromArtists((String) id, checkedState);

			}

			@Override
			public void onCheckedItemsChanged(long[] checkedIds) {
				mTabArtists.setText(String.valueOf(checkedIds.length));
			}

			@Override
			public void onListItemsCountChanged(int listItemsCount) {
				mSelectAll.setEnabled(listItemsCount != 0);
			}

			@Override
			public void onAllChecked(boolean isAllChecked) {
				if (mViewPager.getCurrentItem() == PAGE_ARTISTS) {
					updateSelectAll(isAllChecked);
				}
			}
		});
		mPagerAdapter.getItem(PAGE_GENRES).setEvents(new AbstractCheckableListFragment.Events() {
			@Override
			public void onItemCheckedChanged(Object id, boolean checkedState) {
				tracksFromGenres((String) id, checkedState);

			}

			@Override
			public void onCheckedItemsChanged(long[] checkedIds) {
				mTabGenres.setText(String.valueOf(checkedIds.length));
			}

			@Override
			public void onListItemsCountChanged(int listItemsCount) {
				mSelectAll.setEnabled(listItemsCount != 0);
			}

			@Override
			public void onAllChecked(boolean isAllChecked) {
				if (mViewPager.getCurrentItem() == PAGE_GENRES) {
					updateSelectAll(isAllChecked);
				}
			}
		});
		// mReceiver is built in onViewCreated, which runs before onResume. It is unregistered in
		// onPause so registrations stay paired.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CHECKABLE_ARTIST_CHANGED);
		intentFilter.addAction(CHECKABLE_FOLDERS_CHANGED);
		intentFilter.addAction(CHECKABLE_GENRES_CHANGED);
		intentFilter.addAction(CHECKABLE_TRACKS_CHANGED);
		getActivity().registerReceiver(mReceiver, intentFilter);

	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mReceiver);
		// Adds the always-hidden state flag to the adjust-nothing mode, so the keyboard is hidden
		// and the window no longer resizes after leaving the screen.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN + WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		mTabLayout.removeOnTabSelectedListener(onTabSelectedListener);
	}

	@Override
	public void onDestroy() {
		// Disposing stops pending database callbacks, so a later result cannot toast, dismiss the
		// dialog or pop the back stack after destruction.
		if (!mCompositeDisposable.isDisposed()) {
			mCompositeDisposable.dispose();
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_playlist, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.v(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);

		// The adapter is only created in onViewCreated, so a save before that point stores nothing
		// for the pages.
		if (mPagerAdapter != null) {
			mPagerAdapter.saveStateToBundle(outState);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// initViewPager must run before initTabHost, because initTabHost attaches listeners to
		// mViewPager.
		initToolbar(view);
		initViewPager(view, savedInstanceState);
		initTabHost(view);

		// Refreshes the tab counters when a list reports a change of its checked items
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (CHECKABLE_ARTIST_CHANGED.equals(intent.getAction())) {
					mTabArtists.setText(String.valueOf(mPagerAdapter.getItem(PAGE_ARTISTS).getCheckedItemIds().length));
				} else if (CHECKABLE_FOLDERS_CHANGED.equals(intent.getAction())) {
					mTabFolders.setText(String.valueOf(mPagerAdapter.getItem(PAGE_FOLDERS).getCheckedItemIds().length));
				} else if (CHECKABLE_GENRES_CHANGED.equals(intent.getAction())) {
					mTabGenres.setText(String.valueOf(mPagerAdapter.getItem(PAGE_GENRES).getCheckedItemIds().length));
				} else if (CHECKABLE_TRACKS_CHANGED.equals(intent.getAction())) {
					mTabTracks.setText(String.valueOf(mPagerAdapter.getItem(PAGE_TRACKS).getCheckedItemIds().length));
				}
			}
		};

		// A fresh start plays the entry animation, which sets the action bar at its end. A
		// restored screen skips the animation and sets the action bar at once.
		if (savedInstanceState == null) {
			startAfterEnterTransitionAnimation();
		} else {
			initActionBar();
		}
	}

	/**
	 * Converts the array to a set for lookups, then gives the same set to every page from index 1
	 * upward, which skips the tracks page at 0. For example, checked ids {5, 7} go unchanged to
	 * the folders, artists and genres pages.
	 */
	private void checkCategories(long[] tracksIds) {
		Set<Long> trackIds = new HashSet<>();
		for (long trackId : tracksIds) {
			trackIds.add(trackId);
		}
		for (int i = 1; i < mPagerAdapter.getCount(); i++) {
			mPagerAdapter.getItem(i).checkCategoryItems(trackIds);
		}
	}

	/**
	 * Runs two independent animations: the toolbar title swap and the delayed slide-in of the
	 * pager and tabs.
	 */
	private void startAfterEnterTransitionAnimation() {
		showToolBarAnimation();
		showContentViewAnimation();
	}

	/**
	 * Starts from the previous screen's title and up state read from the arguments. It fades and
	 * slides them up, then on end sets this screen's title and fades the toolbar back in.
	 */
	private void showToolBarAnimation() {
		MainFragmentHolderActivity mainFragmentHolderActivity = ((MainFragmentHolderActivity) getActivity());
		boolean previousUpIndicatorState = false;

		if (getArguments() != null) {
			String previousTitle = getArguments().getString("previous_title");
			mainFragmentHolderActivity.setActionBarTitle(previousTitle);

			// Stays false when there are no arguments, so the button animation below is skipped.
			previousUpIndicatorState = getArguments().getBoolean("previous_up_indicator");
		}

		((MainFragmentHolderActivity) getActivity()).setUpIndicatorEnabled(previousUpIndicatorState);

		int distance = getResources().getDimensionPixelSize(R.dimen.action_bar_size) / TRANSLATION_Y_MULTIPLIER;

		boolean finalPreviousUpIndicatorState = previousUpIndicatorState;
		// The up button is animated out only if the previous screen showed it, since otherwise
		// there is nothing visible to fade.
		if (finalPreviousUpIndicatorState) {
			final ObjectAnimator buttonAnimAlpha = ObjectAnimator.ofFloat(mToolbarButton, "alpha", ANIMATION_ALPHA_END, ANIMATION_ALPHA_START);
			final ObjectAnimator buttonAnimTranslationY = ObjectAnimator.ofFloat(mToolbarButton, "translationY", 1, -distance);
			AnimatorSet buttonAnimatorSet = new AnimatorSet();
			buttonAnimatorSet.setStartDelay(200);
			buttonAnimatorSet.playTogether(buttonAnimAlpha, buttonAnimTranslationY);
			buttonAnimatorSet.setDuration(250);
			buttonAnimatorSet.start();
		}

		final ObjectAnimator titleAnimAlpha = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", ANIMATION_ALPHA_END, ANIMATION_ALPHA_START);
		final ObjectAnimator titleAnimTranslationY = ObjectAnimator.ofFloat(mToolBarTextView, "translationY", 1, -distance);

		AnimatorSet textViewAnimatorSet = new AnimatorSet();
		textViewAnimatorSet.setStartDelay(200);
		textViewAnimatorSet.playTogether(titleAnimAlpha, titleAnimTranslationY);
		textViewAnimatorSet.setDuration(250);

		textViewAnimatorSet.addListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The title text is switched while the title is fully transparent, so the change
				// cannot be seen.
				initActionBar();
				mToolbar.invalidate();

				// Moves both views back to rest before the fade-in, so the new title appears in
				// place instead of at the slid-up offset.
				mToolBarTextView.setTranslationY(TOOLBAR_TRANSLATION_Y);
				mToolbarButton.setTranslationY(TOOLBAR_TRANSLATION_Y);

				ObjectAnimator titleAnimAlphaTV = ObjectAnimator.ofFloat(mToolBarTextView, "alpha", ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);
				titleAnimAlphaTV.setDuration(250);
				titleAnimAlphaTV.start();

				ObjectAnimator buttonAnimAlpha = ObjectAnimator.ofFloat(mToolbarButton, "alpha", ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);
				buttonAnimAlpha.setDuration(250);
				buttonAnimAlpha.start();
			}
		});
		textViewAnimatorSet.start();
	}

	private void showContentViewAnimation() {
		int distance = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y);

		// Offset and transparency are set right away because the animators wait 300 ms. Otherwise
		// the content would show in its final place during the delay.
		mViewPager.setTranslationY(distance);
		mViewPager.setAlpha(ANIMATION_ALPHA_START);

		mTabLayout.setTranslationY(distance);
		mTabLayout.setAlpha(ANIMATION_ALPHA_START);

		// ANIMATION_ALPHA_START is 0 and serves here as the end translation, so the pager slides
		// back to its resting position.
		final ObjectAnimator contentAnimTranslationY = ObjectAnimator.ofFloat(mViewPager, "translationY", distance, ANIMATION_ALPHA_START);
		final ObjectAnimator contentAnimAlpha = ObjectAnimator.ofFloat(mViewPager, "alpha", ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);

		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(contentAnimTranslationY, contentAnimAlpha);
		animSet.setStartDelay(300);
		animSet.setDuration(250);
		animSet.start();

		final ObjectAnimator tabTranslationY = ObjectAnimator.ofFloat(mTabLayout, "translationY", distance, ANIMATION_ALPHA_START);
		final ObjectAnimator tabAlpha = ObjectAnimator.ofFloat(mTabLayout, "alpha", ANIMATION_ALPHA_START, ANIMATION_ALPHA_END);

		AnimatorSet tabAnim = new AnimatorSet();
		tabAnim.playTogether(tabTranslationY, tabAlpha);
		tabAnim.setStartDelay(300);
		tabAnim.setDuration(250);
		// The touch lock is released only once the tabs finish arriving. doBack locks it again for
		// the exit.
		tabAnim.addListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				FragmentActivity activity = getActivity();
				if (activity != null && activity instanceof MainFragmentHolderActivity) {
					((MainFragmentHolderActivity) activity).enableTouchScreenLock(false);
				}
			}
		});
		tabAnim.start();
	}

	/**
	 * Builds four tabs in page order. Each inflates the same layout, sets its own icon and keeps
	 * its label_tab_header view as the counter, starting at "0".
	 */
	private void initTabHost(View rootView) {
		mTabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

		TextView tabTracks = (TextView) View.inflate(getActivity(), R.layout.tab_create_playlist, null);
		tabTracks.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_list_track, 0, 0, 0);
		mTabTracks = (TextView) tabTracks.findViewById(R.id.label_tab_header);
		mTabTracks.setText("0");
		mTabLayout.addTab(mTabLayout.newTab().setCustomView(tabTracks));

		TextView tabFolders = (TextView) View.inflate(getActivity(), R.layout.tab_create_playlist, null);
		tabFolders.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_list_folder, 0, 0, 0);
		mTabFolders = (TextView) tabFolders.findViewById(R.id.label_tab_header);
		mTabFolders.setText("0");
		mTabLayout.addTab(mTabLayout.newTab().setCustomView(tabFolders));

		TextView tabArtists = (TextView) View.inflate(getActivity(), R.layout.tab_create_playlist, null);
		tabArtists.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_list_artist, 0, 0, 0);
		mTabArtists = (TextView) tabArtists.findViewById(R.id.label_tab_header);
		mTabArtists.setText("0");
		mTabLayout.addTab(mTabLayout.newTab().setCustomView(tabArtists));

		TextView tabGenres = (TextView) View.inflate(getActivity(), R.layout.tab_create_playlist, null);
		tabGenres.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_list_genre, 0, 0, 0);
		mTabGenres = (TextView) tabGenres.findViewById(R.id.label_tab_header);
		mTabGenres.setText("0");
		mTabLayout.addTab(mTabLayout.newTab().setCustomView(tabGenres));

		// Links both directions: page swipes select tabs, and tab taps move the pager through
		// onTabSelectedListener, which is only attached while resumed.
		mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));

		onTabSelectedListener = new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				super.onTabSelected(tab);

				if (getActivity() != null) {
					// Rebuilding the menu makes onPrepareOptionsMenu reload the search text and
					// select-all state from the newly selected page.
					getActivity().invalidateOptionsMenu();
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				super.onTabUnselected(tab);
			}
		};
	}

	private void initViewPager(View rootView, @Nullable Bundle savedInstanceState) {
		mViewPager = ((ViewPager) rootView.findViewById(R.id.viewpager));
		mViewPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);

		// List order fixes the page indices used across this class, so PAGE_TRACKS must stay first
		// for the casts to CheckableTracksListFragment.
		List<AbstractCheckableListFragment> fragments = new ArrayList<>();
		fragments.add(new CheckableTracksListFragment());
		fragments.add(new CheckableFoldersListFragment());
		fragments.add(new CheckableArtistsListFragment());
		fragments.add(new CheckableGenresListFragment());

		mPagerAdapter = new CreatePlayListPagerAdapter(getFragmentManager(), fragments);

		if (savedInstanceState != null) {
			// Restored before setAdapter, so the pages are bound to the pager with their saved
			// state already in place.
			mPagerAdapter.restoreStateFromBundle(savedInstanceState);
		}

		mViewPager.setAdapter(mPagerAdapter);
	}

	/**
	 * Looks up the folder's track ids and checks or unchecks them on the tracks page, matching the
	 * folder's new state.
	 */
	private void trackFromFolders(long folderId, boolean isCheckedState) {
		List<Long> tracksIds = DatabaseUtils.tracksFromFolders(folderId);

		CheckableTracksListFragment fragment = ((CheckableTracksListFragment) mPagerAdapter.getItem(PAGE_TRACKS));
		fragment.checkTracks(tracksIds, isCheckedState);
	}

	private void tracksFromArtists(String artist, boolean isCheckedState) {
		ArrayList<Long> tracksIds = DatabaseUtils.tracksFromArtists(artist);

		CheckableTracksListFragment fragment = ((CheckableTracksListFragment) mPagerAdapter.getItem(PAGE_TRACKS));
		fragment.checkTracks(tracksIds, isCheckedState);
	}

	private void tracksFromGenres(String genre, boolean isCheckedState) {
		ArrayList<Long> tracksIds = DatabaseUtils.tracksFromGenres(genre);

		CheckableTracksListFragment fragment = ((CheckableTracksListFragment) mPagerAdapter.getItem(PAGE_TRACKS));
		fragment.checkTracks(tracksIds, isCheckedState);
	}

	private void addPlayListToDatabase() {
		// Nothing happens without at least one checked track. This matches the Apply enabled state
		// set elsewhere.
		if (mPagerAdapter.getItem(PAGE_TRACKS).getCheckedItemIds().length == 0) {
			return;
		}

		if (mTrackListId != -1) {
			showProgressDialog();

			// Checked ids are read inside the callable, so they are taken on the io thread when
			// the work runs, not when Apply is pressed.
			Disposable disposable = Single.fromCallable(() ->
					DatabaseUtils.addTracksToPlaylist(mTrackListId, mPagerAdapter.getItem(PAGE_TRACKS).mAdapter.getCheckedItemIds()))
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(isSucceed -> onPlaylistsDatabaseActionPerformed(isSucceed, R.string.tracks_added_to_playlist, R.string.tracks_adding_to_playlist_failed));
			mCompositeDisposable.add(disposable);
		} else {
			InputDialog dialog = InputDialog.newInstance(R.string.enter_playlist_name);
			dialog.show(getFragmentManager(), null);
			// The id is set before initDialogFragments, because that method chooses the listeners
			// by getDialogId.
			dialog.setId(DialogIdEnum.CreatePlayListNameDialog);
			initDialogFragments(dialog);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Search state is kept per page in its mCurFilter, so the search view is rebuilt from
		// whichever page is current.
		int currentFragmentNumber = mViewPager.getCurrentItem();
		AbstractCheckableListFragment fragment = mPagerAdapter.getItem(currentFragmentNumber);
		String searchText = fragment.mCurFilter;

		MenuItem searchItem = menu.findItem(R.id.action_search_field);
		CustomSearchView searchView = (CustomSearchView) searchItem.getActionView();

		View searchPlate = searchView.findViewById(R.id.search_plate);
		searchPlate.setBackgroundResource(R.color.transparent);

		EditText edit = searchView.findViewById(R.id.search_src_text);
		edit.setHint(null);

		ImageView imageView = searchView.findViewById(R.id.search_close_btn);
		imageView.setBackgroundResource(R.drawable.selector_action_bar_item);

		// A non-empty filter reopens the search field with its text. An empty or null filter
		// collapses it.
		if (!TextUtils.isEmpty(searchText)) {
			searchItem.expandActionView();
			searchView.setQuery(searchText, false);

		} else {
			searchItem.collapseActionView();
		}

		searchView.setOnQueryTextListener(mSearchListener);

		// mSelectAll and mApply are reassigned on each menu preparation, and the Events callbacks
		// update whichever items were stored last.
		mSelectAll = menu.findItem(R.id.action_select_all);
		boolean shouldEnableSelectAll = fragment.isAllChecked();
		updateSelectAll(shouldEnableSelectAll);

		mApply = menu.findItem(R.id.action_apply);
		// Reads the tracks page's checked ids only once that fragment is added.
		if (mPagerAdapter.getItem(PAGE_TRACKS).isAdded()) {
			mApply.setEnabled((mPagerAdapter.getItem(PAGE_TRACKS).getCheckedItemIds().length) > 0);
		}
	}

	/**
	 * Marks the item checked, then picks the checked or empty state of the btn_select_all state
	 * list and uses its current drawable as the icon. Nothing is changed while detached from an
	 * activity.
	 */
	private void updateSelectAll(boolean enability) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		mSelectAll.setChecked(enability);

		StateListDrawable stateListDrawable = (StateListDrawable) ContextCompat.getDrawable(activity, R.drawable.btn_select_all);
		int selectAllDrawable = mSelectAll.isChecked() ? android.R.attr.state_checked : android.R.attr.state_empty;
		int[] state = {selectAllDrawable};

		if (stateListDrawable != null) {
			stateListDrawable.setState(state);
			mSelectAll.setIcon(stateListDrawable.getCurrent());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.create_playlist, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_select_all:
				int selectedItem = mViewPager.getCurrentItem();
				// Only the visible page toggles. Pages that depend on it are then updated through
				// the Events callbacks.
				mPagerAdapter.getItem(selectedItem).toggleCheckAll();
				return true;
			case R.id.action_apply:
				addPlayListToDatabase();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean allowBack() {
		return false;
	}

	@Override
	public void onActionBarTitlePressed() {
		doBack();
	}

	@Override
	public void doBack() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof MainFragmentHolderActivity) {
			((MainFragmentHolderActivity) activity).enableTouchScreenLock(true);
		}

		// Touch is locked for the return slide. The back stack is popped only after the pager
		// slide ends; if the pop fails, the screen is shown again.
		showReturnAnimation(new Runnable() {
			@Override
			public void run() {
				// Clears the toolbar offset and drops the shared-element return transition before
				// the pop.
				mToolbar.setTranslationY(0);
				setSharedElementReturnTransition(null);

				try {
					if (getFragmentManager() != null) {
						getFragmentManager().popBackStack();
					}
				} catch (Throwable ignored) {
					// On a failed pop, the screen is restored to its entry end state and touch is
					// unlocked, so it stays usable.
					if (activity instanceof MainFragmentHolderActivity) {
						((MainFragmentHolderActivity) activity).enableTouchScreenLock(false);
					}
					mViewPager.setTranslationY(0);
					mViewPager.setAlpha(1f);
					mTabLayout.setTranslationY(0);
					mTabLayout.setAlpha(1f);
				}
			}
		});
	}

	@Override
	public void initDialogFragments(final AbstractOkCancelDialog dialog) {
		final AbstractOkCancelDialog thisDialog = dialog;
		// Only the playlist-name dialog is handled. Any other dialog id is left without listeners.
		switch (thisDialog.getDialogId()) {
			case CreatePlayListNameDialog:
				dialog.setOnOkButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String enteredValue = ((InputDialog) dialog).getEnteredValue();
						// Surrounding spaces are removed before validation, so " Rock " is checked
						// against existing names as "Rock".
						enteredValue = StringUtils.trim(enteredValue);

						Set<String> existingCustomPlaylists = DatabaseUtils.getExistingCustomTrackListsNames();

						// A duplicate name is rejected before the empty check. In both cases the
						// dialog stays open so the user can retry.
						if (existingCustomPlaylists.contains(enteredValue)) {
							ToastUtils.makeToast(R.string.playlist_already_exists);
						} else if (!TextUtils.isEmpty(enteredValue)) {
							dialog.dismiss();
							showProgressDialog();

							// The lambda needs an effectively final copy, because enteredValue is
							// reassigned above.
							String finalEnteredValue = enteredValue;
							Disposable disposable = Single.fromCallable(
									() -> DatabaseUtils.addPlaylistToDatabase(finalEnteredValue,
											mPagerAdapter.getItem(PAGE_TRACKS).mAdapter.getCheckedItemIds()))
									.subscribeOn(Schedulers.io())
									.observeOn(AndroidSchedulers.mainThread())
									.subscribe(result -> onPlaylistsDatabaseActionPerformed(
											result.isOperationSucceed(),
											R.string.playlist_created,
											R.string.playlist_creation_failed));
							mCompositeDisposable.add(disposable);
						} else if (TextUtils.isEmpty(enteredValue)) {
							ToastUtils.makeToast(R.string.playlist_name_constraints);
						}
					}
				});
				dialog.setOnCancelButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Whether or not the write succeeded, it shows the matching message, hides the progress dialog
	 * and leaves the screen.
	 */
	private void onPlaylistsDatabaseActionPerformed(boolean isSucceed, int successMessageId, int failureMessageId) {
		ToastUtils.makeToast(isSucceed ? successMessageId : failureMessageId);
		dismissProgressDialog();
		closeFragment();
	}

	/**
	 * Reverses the entry slide in 150 ms for the pager and the tabs together. Only the pager's set
	 * carries the callback that runs afterAnim.
	 */
	private void showReturnAnimation(final Runnable afterAnim) {
		int distance = getResources().getDimensionPixelSize(R.dimen.content_anim_translation_y);

		ObjectAnimator translationY = ObjectAnimator.ofFloat(mViewPager, "translationY", ANIMATION_ALPHA_START, distance);
		ObjectAnimator alpha = ObjectAnimator.ofFloat(mViewPager, "alpha", ANIMATION_ALPHA_END, ANIMATION_ALPHA_START);
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(translationY, alpha);
		animSet.setInterpolator(new FastOutSlowInInterpolator());
		animSet.setDuration(150);
		animSet.addListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				afterAnim.run();
			}
		});
		animSet.start();

		ObjectAnimator translationYT = ObjectAnimator.ofFloat(mTabLayout, "translationY", ANIMATION_ALPHA_START, distance);
		ObjectAnimator alphaT = ObjectAnimator.ofFloat(mTabLayout, "alpha", ANIMATION_ALPHA_END, ANIMATION_ALPHA_START);
		AnimatorSet avAnimSet = new AnimatorSet();
		avAnimSet.playTogether(translationYT, alphaT);
		avAnimSet.setInterpolator(new FastOutSlowInInterpolator());
		avAnimSet.setDuration(150);
		avAnimSet.start();
	}

	/**
	 * Reuses one dialog instance and skips showing it when no fragment manager is available.
	 */
	private void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.newInstance();
		}

		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager == null) {
			return;
		}

		mProgressDialog.show(fragmentManager, null);
	}

	private void dismissProgressDialog() {
		if (mProgressDialog == null) {
			return;
		}

		mProgressDialog.dismiss();
	}

	/**
	 * Drops the shared-element return transition before popping, as doBack does.
	 */
	private void closeFragment() {
		setSharedElementReturnTransition(null);
		getFragmentManager().popBackStack();
	}
}
