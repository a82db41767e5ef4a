package biz.valnonix.mdplayer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.wearable.view.FragmentGridPagerAdapter;

/**
 * The pager holds the controls page only. The page type set by MainActivity is kept for
 * {@link #isDefaultPageType()}, and each change refreshes the pager.
 */
public class MainPagerAdapter extends FragmentGridPagerAdapter {

    public enum PageType {
        DEFAULT, CURRENT_PLAYLIST, SEARCH, PLAYLISTS
    }

    private PageType pageType = PageType.DEFAULT;

    public MainPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getFragment(int row, int col) {
        return new ControlsFirstPageFragment();
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        return 1;
    }

    public void setPageType(PageType pageType) {
        this.pageType = pageType;
        notifyDataSetChanged();
    }

    public boolean isDefaultPageType() {
        return pageType == PageType.DEFAULT;
    }
}
