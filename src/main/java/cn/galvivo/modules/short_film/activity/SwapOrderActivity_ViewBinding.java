/*
 * Looks up SwapOrderActivity's top bar and RecyclerView by id in the given root view and assigns
 * them to its fields; unbind nulls both fields and drops the target.
 */
package cn.galvivo.modules.short_film.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.ui.view.TopBar;

import com.moxin.caipai.R;

public class SwapOrderActivity_ViewBinding implements Unbinder {
    private SwapOrderActivity target;

    public SwapOrderActivity_ViewBinding(SwapOrderActivity target, View source) {
        this.target = target;

        target.mTopBar = Utils.findRequiredViewAsType(source, R.id.top_bar, "field 'mTopBar'", TopBar.class);
        target.mRecyclerView = Utils.findRequiredViewAsType(source, cn.galvivo.R.id.rlv_list, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        SwapOrderActivity target = this.target;
        // A second unbind throws here because the target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTopBar = null;
        target.mRecyclerView = null;
    }
}
