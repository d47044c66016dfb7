/*
 * Variant of LoadingDialog that inflates black_custom_progress_dialog and sends progress to the
 * inherited progressView, which that layout must supply as a CircleProgressView.
 */
package cn.galvivo.ui.view;

import android.content.Context;

import cn.galvivo.R;

public class BlackProgressDialog extends LoadingDialog {
    public BlackProgressDialog(Context context, String message) {
        super(context, message);
    }

    @Override
    public void setProgress(int progress){
        ((CircleProgressView)progressView).setProgress(progress);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.black_custom_progress_dialog;
    }
}
