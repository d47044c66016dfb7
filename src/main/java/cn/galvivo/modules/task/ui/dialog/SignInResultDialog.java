/*
 * Shows a sign-in result: a title, a description, consecutive-days text and a message. All four
 * are passed as strings to the constructor and written into the views in onCreate, and a close
 * icon dismisses the dialog.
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

public class SignInResultDialog extends Dialog {
    /**
     * These fields hold the texts until onCreate runs on first show, because the views do not
     * exist before setContentView.
     */
    private String title;
    private String desc;
    private String continueDays;
    private String signMsg;
    private TextView titleView;
    private TextView descView;
    private TextView continueDaysView;
    private TextView signMsgView;
    private ImageView closeView;

    public SignInResultDialog(Context context, String title, String desc, String continueDays, String signMsg) {
        super(context);
        this.title = title;
        this.desc = desc;
        this.continueDays = continueDays;
        this.signMsg = signMsg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sign_in_result);

        titleView = (TextView) findViewById(R.id.tv_title);
        descView = (TextView) findViewById(R.id.tv_desc);
        continueDaysView = (TextView) findViewById(R.id.tv_continue_days);
        signMsgView = (TextView) findViewById(R.id.tv_sign_msg);
        closeView = (ImageView) findViewById(R.id.img_close);

        titleView.setText(title);
        descView.setText(desc);
        continueDaysView.setText(continueDays);
        signMsgView.setText(signMsg);

        // Closing is the only interaction; the dialog reports nothing back to its caller.
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // A transparent window background keeps the default dialog frame from showing around the
        // layout.
        Window window = getWindow();
        window.setBackgroundDrawableResource(R.drawable.transparent_bg);
    }
}
