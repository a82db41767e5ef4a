/*
 * Lets the user choose which kinds of search result to show, using toggle image buttons in an
 * OK/Cancel dialog that has a single Done button. newInstance turns the given filter set into a
 * list of button ids in the arguments. onCreateView reads that list back to set each button's
 * state and fill mCheckedButtons, clicks keep that set up to date, and getCheckedFilters maps it
 * back to filters. onSaveInstanceState writes the current set into the arguments, so a recreated
 * dialog starts from the user's latest choice.
 */
package biz.valnonix.mdplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.valnonix.mdplayer.R;
import biz.valnonix.mdplayer.ui.screens.library.SearchFilterSaver;
import biz.valnonix.mdplayer.ui.views.CheckableImageView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SearchFilterDialog extends AbstractOkCancelDialog {

    private static final String CHECKED_IDS = "checked_ids";
    /**
     * Ids of the buttons that are checked right now; getCheckedFilters reads only this state.
     */
    private final Set<Integer> mCheckedButtons = new HashSet<Integer>();


    @OnClick({
            R.id.btn_filter_artists,
            R.id.btn_filter_genres,
            R.id.btn_filter_folders,
            R.id.btn_filter_playlists,
            R.id.btn_filter_tracks
    })
    void onButtonsClick(View button) {
        // The last checked button cannot be turned off, so once any filter is on at least one
        // stays on. For example, with only tracks checked a tap on tracks does nothing, while a
        // tap on artists checks it.
        if (!(mCheckedButtons.size() == 1 && mCheckedButtons.contains(button.getId()))) {
            // Each bound id must be a CheckableImageView, or the cast throws.
            CheckableImageView buttonChecked = (CheckableImageView) button;
            buttonChecked.toggle();
            if (buttonChecked.isChecked()) {
                mCheckedButtons.add(buttonChecked.getId());
            } else {
                mCheckedButtons.remove(buttonChecked.getId());
            }
        }
    }

    public static SearchFilterDialog newInstance(Set<SearchFilterSaver.SearchFilter> checkedFilters) {
        final SearchFilterDialog dialog = new SearchFilterDialog();
        dialog.setContentLayoutId(R.layout.dialog_search_filter_content);
        dialog.setTitleInArguments(R.string.filter_search_results);
        dialog.setOkButtonText(R.string.done);
        dialog.showCancelButton(false);

        // Only these five filters are mapped to button ids; any other value in the set is dropped.
        ArrayList<Integer> checkedButtons = new ArrayList<>();
        if (checkedFilters.contains(SearchFilterSaver.SearchFilter.artists)) {
            checkedButtons.add(R.id.btn_filter_artists);
        }
        if (checkedFilters.contains(SearchFilterSaver.SearchFilter.genres)) {
            checkedButtons.add(R.id.btn_filter_genres);
        }
        if (checkedFilters.contains(SearchFilterSaver.SearchFilter.folders)) {
            checkedButtons.add(R.id.btn_filter_folders);
        }
        if (checkedFilters.contains(SearchFilterSaver.SearchFilter.playlists)) {
            checkedButtons.add(R.id.btn_filter_playlists);
        }
        if (checkedFilters.contains(SearchFilterSaver.SearchFilter.tracks)) {
            checkedButtons.add(R.id.btn_filter_tracks);
        }
        dialog.getArguments().putIntegerArrayList(CHECKED_IDS, checkedButtons);

        return dialog;
    }


    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        ButterKnife.bind(this, root);
        int[] buttonIds = {
                R.id.btn_filter_artists,
                R.id.btn_filter_genres,
                R.id.btn_filter_folders,
                R.id.btn_filter_playlists,
                R.id.btn_filter_tracks
        };
        // The arguments must hold this list, as newInstance and onSaveInstanceState put it there;
        // without it, the contains call below has no list to read.
        ArrayList<Integer> checkedIds = getArguments().getIntegerArrayList(CHECKED_IDS);
        // Every button gets an explicit state, so a button missing from the list ends up unchecked
        // even if the layout marks it checked.
        for (int buttonId : buttonIds) {
            CheckableImageView button = root.findViewById(buttonId);
            if (checkedIds.contains(buttonId)) {
                mCheckedButtons.add(buttonId);
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }

        }
        return root;
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // The set goes into the arguments rather than the passed bundle. The arguments are kept
        // when the dialog is recreated, and the list from newInstance is replaced by the current
        // one.
        getArguments().putIntegerArrayList(CHECKED_IDS, new ArrayList<Integer>(mCheckedButtons));
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Returns a new set on each call, so changing it does not touch the dialog. The result is
     * meaningful only after onCreateView has filled mCheckedButtons.
     */
    public Set<SearchFilterSaver.SearchFilter> getCheckedFilters() {
        Set<SearchFilterSaver.SearchFilter> result = new HashSet<SearchFilterSaver.SearchFilter>();
        if (mCheckedButtons.contains(R.id.btn_filter_artists)) {
            result.add(SearchFilterSaver.SearchFilter.artists);
        }
        if (mCheckedButtons.contains(R.id.btn_filter_genres)) {
            result.add(SearchFilterSaver.SearchFilter.genres);
        }
        if (mCheckedButtons.contains(R.id.btn_filter_folders)) {
            result.add(SearchFilterSaver.SearchFilter.folders);
        }
        if (mCheckedButtons.contains(R.id.btn_filter_playlists)) {
            result.add(SearchFilterSaver.SearchFilter.playlists);
        }
        if (mCheckedButtons.contains(R.id.btn_filter_tracks)) {
            result.add(SearchFilterSaver.SearchFilter.tracks);
        }
        return result;
    }

}
