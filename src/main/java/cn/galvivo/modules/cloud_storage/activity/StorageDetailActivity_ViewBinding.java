/*
 * Binder for StorageDetailActivity: the constructor finds ten views in the source view and assigns
 * them to the activity's fields, and unbind nulls the same ten fields. It attaches no click
 * listeners, because the activity sets the top bar's listener itself in onCreate.
 */
package cn.galvivo.modules.cloud_storage.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.ui.view.BlankView;
import cn.galvivo.ui.view.TopBar;

public class StorageDetailActivity_ViewBinding implements Unbinder {
    /**
     * Held only so unbind can reach the activity; it is null once unbinding is done.
     */
    private StorageDetailActivity target;

    public StorageDetailActivity_ViewBinding(StorageDetailActivity target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view is not of the given class, naming the
        // field in the message.
        target.mPriceTv = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'mPriceTv'", TextView.class);
        target.mUserNameTv = Utils.findRequiredViewAsType(source, R.id.tv_user_name, "field 'mUserNameTv'", TextView.class);
        target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'mTitleTv'", TextView.class);
        target.mUserIdTv = Utils.findRequiredViewAsType(source, R.id.tv_user_id, "field 'mUserIdTv'", TextView.class);
        target.mOrderIdTv = Utils.findRequiredViewAsType(source, R.id.tv_order_id, "field 'mOrderIdTv'", TextView.class);
        target.mDealTimeTv = Utils.findRequiredViewAsType(source, R.id.tv_deal_time, "field 'mDealTimeTv'", TextView.class);
        target.mStorageDurationTv = Utils.findRequiredViewAsType(source, R.id.tv_storage_duration, "field 'mStorageDurationTv'", TextView.class);
        target.mBlankView = Utils.findRequiredViewAsType(source, R.id.blank_view, "field 'mBlankView'", BlankView.class);
        target.mMainLayout = Utils.findRequiredViewAsType(source, R.id.ll_main, "field 'mMainLayout'", LinearLayout.class);
        // The top bar id comes from com.moxin.caipai.R rather than cn.galvivo.R, matching the
        // @BindView in the activity.
        target.mTopBar = Utils.findRequiredViewAsType(source, com.moxin.caipai.R.id.top_bar, "field 'mTopBar'", TopBar.class);
    }

    @Override
    public void unbind() {
        StorageDetailActivity target = this.target;
        // A second unbind call throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Cleared before the fields so the binder stops referring to the activity.
        this.target = null;

        // Nulling the fields drops the activity's references to the views of its old layout.
        target.mPriceTv = null;
        target.mUserNameTv = null;
        target.mTitleTv = null;
        target.mUserIdTv = null;
        target.mOrderIdTv = null;
        target.mDealTimeTv = null;
        target.mStorageDurationTv = null;
        target.mBlankView = null;
        target.mMainLayout = null;
        target.mTopBar = null;
    }
}
