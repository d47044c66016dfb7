/*
 * Binds the fragment's recycler view and progress bar by id for ButterKnife and fails if either
 * view is missing from the layout. unbind clears both fields and may run only once.
 */
package cn.galvivo.modules.short_film.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class PhotoSelectorByDirFragment_ViewBinding implements Unbinder {
    private PhotoSelectorByDirFragment target;

    public PhotoSelectorByDirFragment_ViewBinding(PhotoSelectorByDirFragment target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mRecyclerView'", RecyclerView.class);
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.content_pb, "field 'mProgressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        PhotoSelectorByDirFragment target = this.target;
        // A null target means unbind already ran, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
        target.mProgressBar = null;
    }
}
