/*
 * Shows an app-update prompt filled from an UpdateDetail, with a close icon and a done button that
 * calls back into an UpdateManager. setUpdateDetail must be called before the dialog is first
 * shown, because onCreate reads the detail and a null one throws. The dialog cannot be cancelled
 * by back or by touching outside it. For a forced upgrade the close icon is hidden, so the only
 * remaining action is done, which leaves the dialog open.
 */
package cn.galvivo.modules.main.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.model.bean.UpdateDetail;
import cn.galvivo.ui.handler.UpdateManager;
import cn.galvivo.util.EmptyCheckUtil;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private UpdateDetail updateDetail;
    private UpdateManager listener;

    public UpdateDialog(Context context) {
        super(context);
        this.context = context;

        // Window features must be requested before content is set; calling this in the constructor
        // puts it ahead of setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setListener(UpdateManager listener) {
        this.listener = listener;
    }

    public void setUpdateDetail(UpdateDetail updateDetail) {
        this.updateDetail = updateDetail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);

        // With cancelling disabled, the close icon is the only way to dismiss the dialog, and a
        // forced upgrade removes even that.
        setCancelable(false);

        ImageView close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(this);
        // The constant is on the left of equals, so a null upgrade value simply counts as not
        // forced.
        if (UpdateManager.UPGRADE_FORCED.equals(updateDetail.upgrade)) {
            close.setVisibility(View.GONE);
        }

        TextView title = (TextView) findViewById(R.id.title);
        // When the detail's title or info is empty, the text from the layout stays in place.
        if (EmptyCheckUtil.hasText(updateDetail.title))
            title.setText(updateDetail.title);

        TextView info = (TextView) findViewById(R.id.info);
        if (EmptyCheckUtil.hasText(updateDetail.info))
            info.setText(updateDetail.info);

        TextView desc = (TextView) findViewById(R.id.desc);
        // The description row is collapsed entirely when there is no detail text, rather than left
        // blank.
        if (EmptyCheckUtil.hasText(updateDetail.detail)) {
            desc.setVisibility(View.VISIBLE);
            desc.setText(updateDetail.detail);
        } else {
            desc.setVisibility(View.GONE);
        }

        findViewById(R.id.done).setOnClickListener(this);

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            // Done does not dismiss the dialog, and it does nothing if no listener was set.
            case R.id.done:
                if (listener != null) {
                    listener.installApk();
                }
                break;
        }
    }
}
