/*
 * Shows a prompt with a bind action and a close icon. Tapping bind notifies the caller-supplied
 * listener, if there is one, and then closes the dialog. Tapping close only dismisses it.
 */
package cn.galvivo.modules.task.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;

public class BindWxDialog extends Dialog implements View.OnClickListener {
    private BindWxListener listener;
    private TextView bindView;
    private ImageView closeView;

    public BindWxDialog(Context context, BindWxListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bonus_bind_wx);

        bindView = (TextView) findViewById(R.id.tv_bind);
        closeView = (ImageView) findViewById(R.id.img_close);

        bindView.setOnClickListener(this);
        closeView.setOnClickListener(this);

        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bind:
                // The listener may be null, in which case bind simply closes the dialog.
                if (listener != null) {
                    listener.onBind();
                }
                dismiss();
                break;
            case R.id.img_close:
                dismiss();
                break;
        }
    }

    public interface BindWxListener {
        void onBind();
    }
}
