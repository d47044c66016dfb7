/*
 * Connects a BilibulletFeatureView to the views in its layout and wires their clicks, then undoes
 * both in unbind. The constructor looks up each id in source and assigns the view to the matching
 * target field. It also keeps the four clickable views in its own fields so unbind can detach
 * their listeners after the target's fields are cleared. The duang, font and color tabs pass the
 * clicked view to onViewClicked(View) so the target can tell them apart, while the refresh
 * container calls the no-argument onViewClicked(). Construction must run before the target uses
 * any of these fields, and unbind works only once.
 */
package cn.galvivo.modules.short_film.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class BilibulletFeatureView_ViewBinding implements Unbinder {
  private BilibulletFeatureView target;

  private View duangView;

  private View fontView;

  private View colorView;

  private View refreshView;

  /**
   * Each required lookup throws if the id is missing from source or, for typed lookups, if the
   * view is not of the requested class. The quoted text names the field in that error, so a layout
   * lacking any of these ids fails here rather than later with a null field.
   */
  public BilibulletFeatureView_ViewBinding(BilibulletFeatureView target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_duang, "field 'tvDuang' and method 'onViewClicked'");
    target.tvDuang = Utils.castView(view, R.id.tv_duang, "field 'tvDuang'", TextView.class);
    duangView = view;
    // ButterKnife's DebouncingOnClickListener ignores clicks that come in quick succession, so a
    // double tap on a tab reaches onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_font, "field 'tvFont' and method 'onViewClicked'");
    target.tvFont = Utils.castView(view, R.id.tv_font, "field 'tvFont'", TextView.class);
    fontView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_color, "field 'tvColor' and method 'onViewClicked'");
    target.tvColor = Utils.castView(view, R.id.tv_color, "field 'tvColor'", TextView.class);
    colorView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.duangRlv = Utils.findRequiredViewAsType(source, R.id.duang_rlv, "field 'duangRlv'", RecyclerView.class);
    target.fontRlv = Utils.findRequiredViewAsType(source, R.id.font_rlv, "field 'fontRlv'", RecyclerView.class);
    target.colorRlv = Utils.findRequiredViewAsType(source, R.id.color_rlv, "field 'colorRlv'", RecyclerView.class);
    target.rlColor = Utils.findRequiredViewAsType(source, R.id.rl_color, "field 'rlColor'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.rl_refresh, "field 'rlRefresh' and method 'onViewClicked'");
    target.rlRefresh = Utils.castView(view, R.id.rl_refresh, "field 'rlRefresh'", RelativeLayout.class);
    refreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
    target.rotateIv = Utils.findRequiredViewAsType(source, R.id.iv_colour, "field 'rotateIv'", ImageView.class);
    target.mColorHint = Utils.findRequiredView(source, R.id.view_color_hint, "field 'mColorHint'");
    target.mDuangHint = Utils.findRequiredView(source, R.id.view_duang_hint, "field 'mDuangHint'");
    target.mFontHint = Utils.findRequiredView(source, R.id.view_font_hint, "field 'mFontHint'");
    target.mEffectRl = Utils.findRequiredViewAsType(source, R.id.rl_effect_container, "field 'mEffectRl'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    BilibulletFeatureView target = this.target;
    // Clearing target first makes a second unbind throw instead of nulling fields and listeners
    // that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvDuang = null;
    target.tvFont = null;
    target.tvColor = null;
    target.duangRlv = null;
    target.fontRlv = null;
    target.colorRlv = null;
    target.rlColor = null;
    target.rlRefresh = null;
    target.rotateIv = null;
    target.mColorHint = null;
    target.mDuangHint = null;
    target.mFontHint = null;
    target.mEffectRl = null;

    duangView.setOnClickListener(null);
    duangView = null;
    fontView.setOnClickListener(null);
    fontView = null;
    colorView.setOnClickListener(null);
    colorView = null;
    refreshView.setOnClickListener(null);
    refreshView = null;
  }
}
