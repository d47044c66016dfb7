/*
 * Binds a HorizontalPreviewWindow's list, count label and done icon to its fields and routes done
 * clicks, through a debouncing listener, to onViewClicked(). The done view is kept in its own
 * field so unbind can remove its listener after clearing the target's fields. A second unbind
 * throws because target is already null.
 */
package cn.galvivo.modules.short_film.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class HorizontalPreviewWindow_ViewBinding implements Unbinder {
  private HorizontalPreviewWindow target;

  private View doneView;

  public HorizontalPreviewWindow_ViewBinding(HorizontalPreviewWindow target, View source) {
    this.target = target;

    View view;
    target.rlvPreview = Utils.findRequiredViewAsType(source, R.id.rlv_preview, "field 'rlvPreview'", RecyclerView.class);
    target.tvCountSize = Utils.findRequiredViewAsType(source, R.id.tv_count_size, "field 'tvCountSize'", TextView.class);
    // This lookup throws if the id is missing, naming both the field and the click method in its
    // message.
    view = Utils.findRequiredView(source, R.id.iv_done, "field 'mDoneIv' and method 'onViewClicked'");
    target.mDoneIv = Utils.castView(view, R.id.iv_done, "field 'mDoneIv'", ImageView.class);
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    HorizontalPreviewWindow target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlvPreview = null;
    target.tvCountSize = null;
    target.mDoneIv = null;

    doneView.setOnClickListener(null);
    doneView = null;
  }
}
