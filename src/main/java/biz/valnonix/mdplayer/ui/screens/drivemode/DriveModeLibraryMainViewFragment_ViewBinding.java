/*
 * Connects the six category buttons in DriveModeLibraryMainViewFragment's layout to its open
 * methods, and later disconnects them. The constructor looks up each view by id, keeps it in a
 * field and sets a click listener that calls the matching fragment method. unbind clears those
 * listeners and every reference, and it may run only once.
 */
package biz.valnonix.mdplayer.ui.screens.drivemode;

import android.view.View;

import biz.valnonix.mdplayer.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DriveModeLibraryMainViewFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the clicks. It is null after unbind, which is how a second unbind is
   * detected.
   */
  private DriveModeLibraryMainViewFragment target;

  /**
   * Each button view is kept so that unbind can detach its listener.
   */
  private View btnAllMusic;
  private View btnFavorites;
  private View btnMostListening;
  private View btnPlaylists;
  private View btnGenres;
  private View btnArtists;

  public DriveModeLibraryMainViewFragment_ViewBinding(final DriveModeLibraryMainViewFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent from source; the quoted text names the bound
    // method in that error.
    view = Utils.findRequiredView(source, R.id.btn_category_all_music, "method 'openAllMusicList'");
    btnAllMusic = view;
    // DebouncingOnClickListener ignores clicks that arrive right after one it has passed on, so a
    // quick double tap calls the method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openAllMusicList();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_category_favorites, "method 'openFavoritesList'");
    btnFavorites = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openFavoritesList();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_category_most_listening, "method 'openMostListeningList'");
    btnMostListening = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openMostListeningList();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_category_playlists, "method 'openFoldersAndPlaylistsList'");
    btnPlaylists = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openFoldersAndPlaylistsList();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_category_genres, "method 'openGenresList'");
    btnGenres = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openGenresList();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_category_artists, "method 'openArtistsList'");
    btnArtists = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openArtistsList();
      }
    });
  }

  @Override
  public void unbind() {
    // A second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Listeners are removed so the views no longer call into the fragment once the binding is
    // released.
    btnAllMusic.setOnClickListener(null);
    btnAllMusic = null;
    btnFavorites.setOnClickListener(null);
    btnFavorites = null;
    btnMostListening.setOnClickListener(null);
    btnMostListening = null;
    btnPlaylists.setOnClickListener(null);
    btnPlaylists = null;
    btnGenres.setOnClickListener(null);
    btnGenres = null;
    btnArtists.setOnClickListener(null);
    btnArtists = null;
  }
}
