/*
 * Binds the two annotated views of CustomListMineActivity to its fields and clears them again when
 * unbound.
 */
package cn.galvivo.modules.short_film.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.ui.view.TopBar;

public class CustomListMineActivity_ViewBinding implements Unbinder {
    private CustomListMineActivity target;

    /**
     * Both views are required. If a view is missing or has the wrong type, the lookup throws and
     * names the field.
     */
    public CustomListMineActivity_ViewBinding(CustomListMineActivity target, View source) {
        this.target = target;

        target.mTopBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'mTopBar'", TopBar.class);
        target.mRvList = Utils.findRequiredViewAsType(source, com.moxin.caipai.R.id.rv_list, "field 'mRvList'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        CustomListMineActivity target = this.target;
        // Unbinding twice throws. After the first call the target is null, and its view fields are
        // cleared.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mTopBar = null;
        target.mRvList = null;
    }
}
