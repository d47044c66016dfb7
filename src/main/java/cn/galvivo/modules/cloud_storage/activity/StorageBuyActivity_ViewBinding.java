/*
 * ButterKnife binder for StorageBuyActivity: the constructor finds each annotated view in the
 * source view, assigns it to the activity's fields and wires both clickable icons to
 * onViewClicked, and unbind reverses all of it. unbind may run only once; a second call throws.
 */
package cn.galvivo.modules.cloud_storage.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class StorageBuyActivity_ViewBinding implements Unbinder {
    private StorageBuyActivity target;

    /**
     * The two clickable views are kept so unbind can detach their listeners.
     */
    private View view2131296883;
    private View view2131297314;

    public StorageBuyActivity_ViewBinding(final StorageBuyActivity target, View source) {
        this.target = target;

        View view;
        target.mStorageOwnTv = Utils.findRequiredViewAsType(source, R.id.tv_storage_own, "field 'mStorageOwnTv'", TextView.class);
        target.mBuyStorageRlv = Utils.findRequiredViewAsType(source, R.id.rlv_buy_storage, "field 'mBuyStorageRlv'", RecyclerView.class);
        target.mCurrentStorageInfoListLL = Utils.findRequiredViewAsType(source, R.id.ll_storage_info, "field 'mCurrentStorageInfoListLL'", LinearLayout.class);
        // findRequiredView throws if the id is absent from the layout; the description string
        // names the field and method in that error.
        view = Utils.findRequiredView(source, R.id.iv_buy_hint, "field 'mBuyHintIv' and method 'onViewClicked'");
        target.mBuyHintIv = Utils.castView(view, R.id.iv_buy_hint, "field 'mBuyHintIv'", ImageView.class);
        view2131296883 = view;
        // DebouncingOnClickListener ignores repeat clicks until the main thread has moved on, on
        // top of the activity's own ClickDebouncer.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_vip_btn, "field 'mVipBtnIv' and method 'onViewClicked'");
        target.mVipBtnIv = Utils.castView(view, R.id.iv_vip_btn, "field 'mVipBtnIv'", ImageView.class);
        view2131297314 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        StorageBuyActivity target = this.target;
        // Guards against unbinding twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        // Cleared first so the binder itself stops referring to the activity.
        this.target = null;

        target.mStorageOwnTv = null;
        target.mBuyStorageRlv = null;
        target.mCurrentStorageInfoListLL = null;
        target.mBuyHintIv = null;
        target.mVipBtnIv = null;

        // Removing the listeners stops the views from reaching the activity through them.
        view2131296883.setOnClickListener(null);
        view2131296883 = null;
        view2131297314.setOnClickListener(null);
        view2131297314 = null;
    }
}
