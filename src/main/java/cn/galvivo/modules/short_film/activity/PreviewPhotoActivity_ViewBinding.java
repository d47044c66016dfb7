/*
 * Wires PreviewPhotoActivity's views from the source view into its fields and routes clicks on the
 * rotate icon, rotate label, add button and back button to the matching activity methods through
 * debouncing listeners. The four clickable views are kept in fields so unbind can null the
 * activity's fields and detach those listeners; unbind works once, and a second call throws.
 */
package cn.galvivo.modules.short_film.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;

public class PreviewPhotoActivity_ViewBinding implements Unbinder {
    private PreviewPhotoActivity target;

    private View rotateView;
    private View addImageView;
    private View backView;
    private View rotateTvView;

    public PreviewPhotoActivity_ViewBinding(PreviewPhotoActivity target, View source) {
        this.target = target;

        target.mShowIv = Utils.findRequiredViewAsType(source, R.id.iv_show, "field 'mShowIv'", ImageView.class);
        // One local holds each clickable view long enough to cast it into the target field,
        // remember it and attach its listener.
        View view;
        view = Utils.findRequiredView(source, R.id.iv_rotate, "field 'mRotateIv' and method 'rotateImage'");
        target.mRotateIv = Utils.castView(view, R.id.iv_rotate, "field 'mRotateIv'", ImageView.class);
        rotateView = view;
        // DebouncingOnClickListener drops clicks arriving right after one it has handled, on top
        // of any debouncing inside the target method.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.rotateImage();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_add_image, "field 'mAddImageIv' and method 'addImage'");
        target.mAddImageIv = Utils.castView(view, R.id.btn_add_image, "field 'mAddImageIv'", ImageView.class);
        addImageView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // addImage receives the clicked view itself, which it passes on for its own brief
                // disable.
                target.addImage(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_navigation_back, "field 'mNavigationBackIv' and method 'back'");
        target.mNavigationBackIv = Utils.castView(view, R.id.iv_navigation_back, "field 'mNavigationBackIv'", ImageView.class);
        backView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.back();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_rotate, "field 'rotateTv' and method 'rotateTv'");
        target.rotateTv = Utils.castView(view, R.id.tv_rotate, "field 'rotateTv'", TextView.class);
        rotateTvView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.rotateTv();
            }
        });
        // The progress bar takes no click handler, so it needs no entry among the remembered
        // views.
        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.pb, "field 'mProgressBar'", ProgressBar.class);
    }

    @Override
    public void unbind() {
        PreviewPhotoActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mShowIv = null;
        target.mRotateIv = null;
        target.mAddImageIv = null;
        target.mNavigationBackIv = null;
        target.rotateTv = null;
        target.mProgressBar = null;

        // Removing each listener drops that anonymous listener's reference to the activity, so a
        // view outliving the unbinding no longer holds it.
        rotateView.setOnClickListener(null);
        rotateView = null;
        addImageView.setOnClickListener(null);
        addImageView = null;
        backView.setOnClickListener(null);
        backView = null;
        rotateTvView.setOnClickListener(null);
        rotateTvView = null;
    }
}
