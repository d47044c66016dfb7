/*
 * Connects the storage-management screen's views to the activity's fields and sends taps on three
 * text views to the activity's onViewClicked. The constructor looks up each view by id and assigns
 * it. For the three clickable views it also stores the view and attaches a debouncing listener.
 * unbind later nulls every assigned field and detaches those listeners.
 */
package cn.galvivo.modules.cloud_storage.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.views.CloudProgressBar;

public class StorageManageActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bindings are live; unbind sets it to null, and that null marks the bindings as
   * cleared.
   */
  private StorageManageActivity target;

  /**
   * These three View fields exist only so unbind can remove the click listeners it attached; views
   * bound without a listener are not kept here.
   */
  private View viewCloudDraftCount;

  private View viewCloudVideoCount;

  private View viewBuyMoreStorage;

  public StorageManageActivity_ViewBinding(final StorageManageActivity target, View source) {
    this.target = target;

    View view;
    // The quoted description is used in the lookup's failure message, so a layout missing this id
    // names both the field and the click method.
    view = Utils.findRequiredView(source, R.id.tv_cloud_draft_count, "field 'mCloudDraftCountTv' and method 'onViewClicked'");
    target.mCloudDraftCountTv = Utils.castView(view, R.id.tv_cloud_draft_count, "field 'mCloudDraftCountTv'", TextView.class);
    viewCloudDraftCount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
    public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_cloud_video_count, "field 'mCloudVideoCountTv' and method 'onViewClicked'");
    target.mCloudVideoCountTv = Utils.castView(view, R.id.tv_cloud_video_count, "field 'mCloudVideoCountTv'", TextView.class);
    viewCloudVideoCount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
    public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // These two text views and the progress bar below take no click handler, so they are assigned
    // straight to the activity without keeping the View.
    target.mStorageAllTv = Utils.findRequiredViewAsType(source, R.id.tv_storage_all, "field 'mStorageAllTv'", TextView.class);
    target.mStorageUsedTv = Utils.findRequiredViewAsType(source, R.id.tv_storage_used, "field 'mStorageUsedTv'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_buy_more_storage, "field 'mBuyMoreStorageTv' and method 'onViewClicked'");
    target.mBuyMoreStorageTv = Utils.castView(view, R.id.tv_buy_more_storage, "field 'mBuyMoreStorageTv'", TextView.class);
    viewBuyMoreStorage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
    public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.mCloudProgressBar = Utils.findRequiredViewAsType(source, R.id.custom_progress_bar, "field 'mCloudProgressBar'", CloudProgressBar.class);
  }

  @Override
  public void unbind() {
    StorageManageActivity target = this.target;
    // A second unbind throws here instead of failing later on the already-nulled view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCloudDraftCountTv = null;
    target.mCloudVideoCountTv = null;
    target.mStorageAllTv = null;
    target.mStorageUsedTv = null;
    target.mBuyMoreStorageTv = null;
    target.mCloudProgressBar = null;

    // Removing the listener drops the anonymous listener, which holds a reference to the activity.
    viewCloudDraftCount.setOnClickListener(null);
    viewCloudDraftCount = null;
    viewCloudVideoCount.setOnClickListener(null);
    viewCloudVideoCount = null;
    viewBuyMoreStorage.setOnClickListener(null);
    viewBuyMoreStorage = null;
  }
}
