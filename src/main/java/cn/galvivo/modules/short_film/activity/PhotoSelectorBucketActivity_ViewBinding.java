/*
 * Looks up the top bar and container frame layout in the source view and stores them in the
 * activity's fields, failing through Utils when either id is missing or has the wrong type; unbind
 * later clears both fields.
 */
package cn.galvivo.modules.short_film.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.ui.view.TopBar;

public class PhotoSelectorBucketActivity_ViewBinding implements Unbinder {
    private PhotoSelectorBucketActivity target;

    public PhotoSelectorBucketActivity_ViewBinding(PhotoSelectorBucketActivity target, View source) {
        this.target = target;

        target.mTopbar = Utils.findRequiredViewAsType(source, R.id.topbar, "field 'mTopbar'", TopBar.class);
        target.mContainerFrameLayout = Utils.findRequiredViewAsType(source, R.id.fl_container, "field 'mContainerFrameLayout'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        PhotoSelectorBucketActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target before clearing fields makes a second unbind call throw instead of
        // clearing twice.
        this.target = null;

        target.mTopbar = null;
        target.mContainerFrameLayout = null;
    }
}
