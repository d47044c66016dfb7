/*
 * Binds the viewpager and topbar views of PhotoSelectorActivity by id from a source view, failing
 * if either is missing or of another type. unbind clears both fields, and a second unbind throws
 * because the target reference was already set to null.
 */
package cn.galvivo.modules.short_film.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.ui.view.TopBar;

public class PhotoSelectorActivity_ViewBinding implements Unbinder {
    private PhotoSelectorActivity target;

    public PhotoSelectorActivity_ViewBinding(PhotoSelectorActivity target, View source) {
        this.target = target;

        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
        target.mTopbar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'mTopbar'", TopBar.class);

    }

    @Override
    public void unbind() {
        PhotoSelectorActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mViewPager = null;
        target.mTopbar = null;
    }
}
