/*
 * Help popup for the live heat feature: a fixed 226 x 300 dp window centered on screen, with no
 * dimming behind it, a transparent background and a close button that dismisses it.
 */
package cn.galvivo.modules.av.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.util.AppUtil;

public class LiveHotHelpDialog extends Dialog {

    private Context context;

    private ImageView helpImage;
    private ImageView closeButton;



    public LiveHotHelpDialog(Context context) {
        this(context, 0);
    }

    /**
     * A theme id of 0 makes Dialog fall back to its default dialog theme.
     */
    public LiveHotHelpDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_live_hot_progress);

        setupWindow();
    }

    /**
     * Called from onCreate after setContentView, since the views looked up here exist only once
     * the content is set.
     */
    private void setupWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // No dim, so the live room behind stays fully visible.
        layoutParams.dimAmount = 0f;
        layoutParams.width = AppUtil.dp2px(226);
        layoutParams.height = AppUtil.dp2px(300);
        window.setGravity(Gravity.CENTER);
        // The changed attributes apply only once written back to the window.
        window.setAttributes(layoutParams);

        helpImage = (ImageView)findViewById(R.id.iv_live_hot_help);
        closeButton = (ImageView)findViewById(R.id.iv_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }
}
