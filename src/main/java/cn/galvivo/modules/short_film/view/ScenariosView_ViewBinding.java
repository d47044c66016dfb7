/*
 * Binding generated for ScenariosView. The constructor looks up each of the eight child views by
 * id inside the source view and stores them in the target's fields. unbind clears all eight fields
 * and forgets the target.
 */
package cn.galvivo.modules.short_film.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class ScenariosView_ViewBinding implements Unbinder {
  private ScenariosView target;

  /**
   * findRequiredViewAsType throws when an id is missing or the view is of the wrong type, so a
   * layout change fails here at bind time rather than later.
   */
  public ScenariosView_ViewBinding(ScenariosView target, View source) {
    this.target = target;

    target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_cover, "field 'ivCover'", ImageView.class);
    target.ivLeftTop = Utils.findRequiredViewAsType(source, R.id.iv_left_top, "field 'ivLeftTop'", ImageView.class);
    target.ivRightTop = Utils.findRequiredViewAsType(source, R.id.iv_right_top, "field 'ivRightTop'", ImageView.class);
    target.tvLeftBottom = Utils.findRequiredViewAsType(source, R.id.tv_left_bottom, "field 'tvLeftBottom'", TextView.class);
    target.ivRightBottom = Utils.findRequiredViewAsType(source, R.id.iv_right_bottom, "field 'ivRightBottom'", ImageView.class);
    target.ivCenter = Utils.findRequiredViewAsType(source, R.id.iv_center, "field 'ivCenter'", ImageView.class);
    target.tvTopRight = Utils.findRequiredViewAsType(source, R.id.tv_top_right, "field 'tvTopRight'", TextView.class);
    target.ivHead = Utils.findRequiredViewAsType(source, R.id.iv_head, "field 'ivHead'", ImageView.class);
  }

  @Override
  public void unbind() {
    ScenariosView target = this.target;
    // A second unbind fails loudly, because the target has been nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivCover = null;
    target.ivLeftTop = null;
    target.ivRightTop = null;
    target.tvLeftBottom = null;
    target.ivRightBottom = null;
    target.ivCenter = null;
    target.tvTopRight = null;
    target.ivHead = null;
  }
}
