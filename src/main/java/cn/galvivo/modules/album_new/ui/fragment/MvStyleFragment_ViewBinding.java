/*
 * Looks up the title strip and the ViewPager by id and assigns them to the fragment's fields;
 * unbind clears them. A second unbind throws because the target reference is already null.
 */
package cn.galvivo.modules.album_new.ui.fragment;

import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.ui.view.v4.V4TopPagerView;

public class MvStyleFragment_ViewBinding implements Unbinder {
    private MvStyleFragment fragmentTarget;

    @UiThread
    public MvStyleFragment_ViewBinding(MvStyleFragment fragment, View source) {
        this.fragmentTarget = fragment;
        // Utils.findRequiredViewAsType fails when a view is missing or of the wrong type, so the
        // fragment layout must contain both ids.
        fragment.mTopPagerView = Utils.findRequiredViewAsType(source, R.id.top_pager_view, "field 'mTopPagerView'", V4TopPagerView.class);
        fragment.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        MvStyleFragment target = this.fragmentTarget;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.fragmentTarget = null;
            target.mTopPagerView = null;
            target.mViewPager = null;
        }
    }
}
