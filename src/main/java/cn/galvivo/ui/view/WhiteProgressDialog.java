package cn.galvivo.ui.view;

import android.content.Context;

import cn.galvivo.R;

/**
 * LoadingDialog using a white layout. setProgress casts progressView to ProgressView2, so that
 * layout must supply one.
 */
public class WhiteProgressDialog extends LoadingDialog {

    public WhiteProgressDialog(Context context, String text) {
        super(context,text);
    }

    @Override
    public void setProgress(int progress) {
        ((ProgressView2)progressView).setProgress(progress);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.white_custom_progress_dialog;
    }
}
