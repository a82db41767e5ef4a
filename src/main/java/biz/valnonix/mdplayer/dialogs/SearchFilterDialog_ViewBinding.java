/*
 * Wires the five filter buttons of a SearchFilterDialog to onButtonsClick, after the parent
 * binding has handled the OK/Cancel parts. Each button is required, so a layout that lacks one
 * throws during binding rather than later. unbind removes every click handler and then lets the
 * parent clear its own bindings. A second call to unbind throws IllegalStateException.
 */
package biz.valnonix.mdplayer.dialogs;

import android.view.View;

import biz.valnonix.mdplayer.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SearchFilterDialog_ViewBinding extends AbstractOkCancelDialog_ViewBinding {
  private SearchFilterDialog target;

  private View view2131296389;

  private View view2131296391;

  private View view2131296390;

  private View view2131296392;

  private View view2131296393;

  public SearchFilterDialog_ViewBinding(final SearchFilterDialog target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_filter_artists, "method 'onButtonsClick'");
    view2131296389 = view;
    // Clicks are debounced, so two fast taps count once and cannot turn a filter on and straight
    // back off.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonsClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_filter_genres, "method 'onButtonsClick'");
    view2131296391 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonsClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_filter_folders, "method 'onButtonsClick'");
    view2131296390 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonsClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_filter_playlists, "method 'onButtonsClick'");
    view2131296392 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonsClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_filter_tracks, "method 'onButtonsClick'");
    view2131296393 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonsClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // No null checks are needed here, because the constructor either stored all five buttons or
    // threw.
    view2131296389.setOnClickListener(null);
    view2131296389 = null;
    view2131296391.setOnClickListener(null);
    view2131296391 = null;
    view2131296390.setOnClickListener(null);
    view2131296390 = null;
    view2131296392.setOnClickListener(null);
    view2131296392 = null;
    view2131296393.setOnClickListener(null);
    view2131296393 = null;

    super.unbind();
  }
}
