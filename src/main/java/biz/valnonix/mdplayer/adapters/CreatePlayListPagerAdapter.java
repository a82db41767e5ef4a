/*
 * Pages over a fixed list of checkable list fragments, adding each page's fragment to the pager
 * container. All additions go into one transaction that instantiateItem opens lazily and
 * finishUpdate commits and executes. A fragment is removed only when its position is beyond the
 * current count, so pages swiped away keep their fragments. saveStateToBundle collects every
 * fragment's saved state into a parcelable array, and restoreStateFromBundle reads it back; each
 * entry is then applied to its fragment when that page is next instantiated.
 */
package biz.valnonix.mdplayer.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import biz.valnonix.mdplayer.ui.screens.library.create.AbstractCheckableListFragment;

import java.util.ArrayList;
import java.util.List;

public class CreatePlayListPagerAdapter extends PagerAdapter {
    private static final String STATES = "states";

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;

    /**
     * Saved states indexed by page position; the list stays empty until a save or a restore fills
     * it.
     */
    private final List<AbstractCheckableListFragment.SavedState> mSavedState = new ArrayList<>();

    private Fragment mCurrentPrimaryItem = null;
    private List<AbstractCheckableListFragment> mFragments;

    public CreatePlayListPagerAdapter(FragmentManager fm, List<AbstractCheckableListFragment> fragments) {
        mFragmentManager = fm;
        // The caller's list is copied, so later changes to it do not alter the pages.
        mFragments = new ArrayList<AbstractCheckableListFragment>();
        if (fragments != null) {
            mFragments.addAll(fragments);
        }
    }

    public AbstractCheckableListFragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public int getCount() {
        if (mFragments == null) {
            return 0;
        }
        return mFragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        final AbstractCheckableListFragment fragment = getItem(position);

        // Once any state is held, an entry must exist for every position, or get throws
        // IndexOutOfBoundsException.
        if (mSavedState.size() > 0) {
            fragment.restoreState(mSavedState.get(position));
        }

        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        // New pages start with menu and visibility hint off; setPrimaryItem turns them on for the
        // shown page only.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        mCurTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int newCount = getCount();
        if (position >= newCount) {
            // A removal runs in its own committed transaction, separate from the batched
            // additions.
            FragmentTransaction trans = mFragmentManager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Executing at once gives the added fragments their views before the pager calls
            // isViewFromObject; state loss is tolerated.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Entry i of the array belongs to page i, and every fragment in the list must be non-null.
     */
    public void saveStateToBundle(Bundle outState) {
        mSavedState.clear();
        for (int i = 0; i < mFragments.size(); i++) {
            mSavedState.add(i, mFragments.get(i).getSavedState());
        }

        Parcelable[] array = new Parcelable[mSavedState.size()];
        mSavedState.toArray(array);
        outState.putParcelableArray(STATES, array);
    }

    public void restoreStateFromBundle(Bundle bundle) {
        // A null bundle keeps the current saved states, while a bundle without the array clears
        // them.
        if (bundle != null) {
            Parcelable[] fss = bundle.getParcelableArray(STATES);
            mSavedState.clear();
            if (fss != null) {
                for (Parcelable fs : fss) {
                    mSavedState.add((AbstractCheckableListFragment.SavedState)fs);
                }
            }
        }
    }
}
