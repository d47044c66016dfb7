/*
 * Fills and clears the four view fields of a StorageItemView. The constructor looks each view up
 * by id in source and casts it to its type, and Utils.findRequiredViewAsType throws an exception
 * naming the field when a view is missing. unbind nulls the fields and the target.
 */
package cn.galvivo.modules.cloud_storage.activity.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class StorageItemView_ViewBinding implements Unbinder {
  private StorageItemView target;

  public StorageItemView_ViewBinding(StorageItemView target, View source) {
    this.target = target;

    target.mIconIv = Utils.findRequiredViewAsType(source, R.id.iv_storage_icon, "field 'mIconIv'", ImageView.class);
    target.mSrcTv = Utils.findRequiredViewAsType(source, R.id.tv_storage_src, "field 'mSrcTv'", TextView.class);
    target.mTimeTv = Utils.findRequiredViewAsType(source, R.id.tv_storage_time, "field 'mTimeTv'", TextView.class);
    target.mBuyCountTv = Utils.findRequiredViewAsType(source, R.id.tv_buy_count, "field 'mBuyCountTv'", TextView.class);
  }

  @Override
  public void unbind() {
    StorageItemView target = this.target;
    // A null target marks bindings as already cleared, so a second unbind throws instead of
    // running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIconIv = null;
    target.mSrcTv = null;
    target.mTimeTv = null;
    target.mBuyCountTv = null;
  }
}
