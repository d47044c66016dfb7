/*
 * Binds the edit fragment's four views and routes its clicks. The constructor looks up each view
 * in source and stores it in the matching fragment field. Clicks on the close button and the edit
 * field go through debouncing listeners to onViewClicked. unbind clears those fields and detaches
 * the listeners, and it refuses to run a second time.
 */
package cn.galvivo.modules.short_film.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.modules.short_film.view.BilibulletFeatureView;

public class BiliBulletEditFragment_ViewBinding implements Unbinder {
    private BiliBulletEditFragment target;

    /**
     * These references to the clickable views are kept only so that unbind can remove their click
     * listeners.
     */
    private View closeWindowView;
    private View bilibulletEditView;

    public BiliBulletEditFragment_ViewBinding(final BiliBulletEditFragment target, View source) {
        this.target = target;

        View view;
        target.bbtView = Utils.findRequiredViewAsType(source, R.id.bbt_view, "field 'bbtView'", BilibulletFeatureView.class);
        view = Utils.findRequiredView(source, R.id.iv_close_window, "field 'ivCloseWindow' and method 'onViewClicked'");
        target.ivCloseWindow = Utils.castView(view, R.id.iv_close_window, "field 'ivCloseWindow'", ImageView.class);
        closeWindowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
        target.previewBox = Utils.findRequiredViewAsType(source, R.id.preview_box, "field 'previewBox'", BaseFilmPreviewBox.class);
        view = Utils.findRequiredView(source, R.id.et_bilibullet, "field 'etBilibullet' and method 'onViewClicked'");
        target.etBilibullet = Utils.castView(view, R.id.et_bilibullet, "field 'etBilibullet'", EditText.class);
        bilibulletEditView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clickedView) {
                target.onViewClicked(clickedView);
            }
        });
    }

    @Override
    public void unbind() {
        BiliBulletEditFragment target = this.target;
        // target is set to null on the first call, so a second unbind throws IllegalStateException
        // instead of clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.bbtView = null;
        target.ivCloseWindow = null;
        target.previewBox = null;
        target.etBilibullet = null;

        closeWindowView.setOnClickListener(null);
        closeWindowView = null;
        bilibulletEditView.setOnClickListener(null);
        bilibulletEditView = null;
    }
}
