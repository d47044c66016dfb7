/*
 * Implements ButterKnife's Unbinder to wire views from a PhotoChooserMainActivity layout into the
 * activity's fields. The constructor looks up each required view in source and casts it to the
 * field's type; five of them also get a debouncing click listener that forwards to
 * target.onViewClicked, and four are bound with no listener. unbind reverses this by nulling every
 * bound field on the activity, removing the five listeners and dropping its own references, and it
 * can succeed only once.
 */
package cn.galvivo.modules.short_film.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.modules.short_film.view.HorizontalPreviewWindow;

public class PhotoChooserMainActivity_ViewBinding implements Unbinder {
  /**
   * Kept only so unbind can clear the activity's fields; nulled on the first unbind, which is how
   * a second call is detected.
   */
  private PhotoChooserMainActivity target;

  /**
   * These five fields keep the clickable views so unbind can detach their listeners after the
   * activity's fields are nulled.
   */
  private View viewPreviewPlayer;

  private View viewNavigationBack;

  private View viewHint;

  private View viewOpenPhotoSelector;

  private View viewModuleList;

  public PhotoChooserMainActivity_ViewBinding(final PhotoChooserMainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from source, using the description string in
    // its message; castView likewise reports a view of the wrong type.
    view = Utils.findRequiredView(source, R.id.preview_player_view, "field 'previewPlayerView' and method 'onViewClicked'");
    target.previewPlayerView = Utils.castView(view, R.id.preview_player_view, "field 'previewPlayerView'", BaseFilmPreviewBox.class);
    viewPreviewPlayer = view;
    // DebouncingOnClickListener drops a click that arrives while an earlier one is still being
    // handled; all five listeners call the same handler, which receives the clicked view to tell
    // them apart.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_navigaiton_back, "field 'ivNavigaitonBack' and method 'onViewClicked'");
    target.ivNavigaitonBack = Utils.castView(view, R.id.iv_navigaiton_back, "field 'ivNavigaitonBack'", ImageView.class);
    viewNavigationBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_hint, "field 'tvHint' and method 'onViewClicked'");
    target.tvHint = Utils.castView(view, R.id.tv_hint, "field 'tvHint'", TextView.class);
    viewHint = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_open_photo_selector, "field 'ivOpenPhotoSelector' and method 'onViewClicked'");
    target.ivOpenPhotoSelector = Utils.castView(view, R.id.iv_open_photo_selector, "field 'ivOpenPhotoSelector'", ImageView.class);
    viewOpenPhotoSelector = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    // The listener is set on the RecyclerView itself, not on its items.
    view = Utils.findRequiredView(source, R.id.rlv_module_list, "field 'rlvModuleList' and method 'onViewClicked'");
    target.rlvModuleList = Utils.castView(view, R.id.rlv_module_list, "field 'rlvModuleList'", RecyclerView.class);
    viewModuleList = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    // Views with no click handling use findRequiredViewAsType, which finds and casts in one step.
    target.hrwWindow = Utils.findRequiredViewAsType(source, R.id.hrw_window, "field 'hrwWindow'", HorizontalPreviewWindow.class);
    target.flMain = Utils.findRequiredViewAsType(source, R.id.fl_main, "field 'flMain'", FrameLayout.class);
    target.rlTopBar = Utils.findRequiredViewAsType(source, R.id.rl_top_bar, "field 'rlTopBar'", RelativeLayout.class);
    target.rlAddPhotoBar = Utils.findRequiredViewAsType(source, R.id.rl_add_photo_bar, "field 'rlAddPhotoBar'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    PhotoChooserMainActivity target = this.target;
    // A second unbind fails here instead of working on fields that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.previewPlayerView = null;
    target.ivNavigaitonBack = null;
    target.tvHint = null;
    target.ivOpenPhotoSelector = null;
    target.rlvModuleList = null;
    target.hrwWindow = null;
    target.flMain = null;
    target.rlTopBar = null;
    target.rlAddPhotoBar = null;

    // Listeners are removed through the stored views because the activity's fields were just set
    // to null.
    viewPreviewPlayer.setOnClickListener(null);
    viewPreviewPlayer = null;
    viewNavigationBack.setOnClickListener(null);
    viewNavigationBack = null;
    viewHint.setOnClickListener(null);
    viewHint = null;
    viewOpenPhotoSelector.setOnClickListener(null);
    viewOpenPhotoSelector = null;
    viewModuleList.setOnClickListener(null);
    viewModuleList = null;
  }
}
