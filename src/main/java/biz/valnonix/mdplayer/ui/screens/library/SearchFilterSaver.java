/*
 * Stores which search filters are enabled in the default shared preferences, as a string set of
 * SearchFilter names. Reading converts names back to constants and falls back to all five filters
 * when nothing has been saved.
 */
package biz.valnonix.mdplayer.ui.screens.library;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import biz.valnonix.mdplayer.MDPlayerApplication;

import java.util.HashSet;
import java.util.Set;

public class SearchFilterSaver {
    private static final String FILTERS_SET = "filters_set";
    /**
     * Holds all five filter names and is the default getStringSet returns before anything has been
     * saved.
     */
    private static final Set<String> mFilterStringsSet = new HashSet<>();

    public enum SearchFilter {
        artists,
        genres,
        folders,
        playlists,
        tracks
    }

    static {
        mFilterStringsSet.add(SearchFilter.artists.name());
        mFilterStringsSet.add(SearchFilter.genres.name());
        mFilterStringsSet.add(SearchFilter.folders.name());
        mFilterStringsSet.add(SearchFilter.playlists.name());
        mFilterStringsSet.add(SearchFilter.tracks.name());
    }

    private static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MDPlayerApplication.getInstance());
    }

    public static void saveSearchFilterSet(Set<SearchFilter> searchFilterSet) {
        Set<String> searchFilterStringsSet = new HashSet<>();
        for (SearchFilter s : searchFilterSet) {
            searchFilterStringsSet.add(s.name());
        }
        // A fresh set is stored each time, and apply writes it to disk asynchronously.
        getSharedPreferences().edit().putStringSet(FILTERS_SET, searchFilterStringsSet).apply();
    }

    public static Set<SearchFilter> getSearchFilterSet() {
        Set<String> savedFilterStringsSet = getSharedPreferences().getStringSet(FILTERS_SET, mFilterStringsSet);
        Set<SearchFilter> savedFiltersSet = new HashSet<>();
        for (String s : savedFilterStringsSet) {
            // valueOf throws IllegalArgumentException for a saved string that is not one of the
            // constant names.
            savedFiltersSet.add(SearchFilter.valueOf(s));
        }
        return savedFiltersSet;
    }
}
