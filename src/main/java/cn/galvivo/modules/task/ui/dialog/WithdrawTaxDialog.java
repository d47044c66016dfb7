/*
 * Shows a withdrawal tax notice with a close icon and a withdraw button. The withdraw button
 * notifies the optional listener and then dismisses the dialog. The running-total line has its
 * amount highlighted in color.
 */
package cn.galvivo.modules.task.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galvivo.R;

/**
 * 提计个税
 */
public class WithdrawTaxDialog extends Dialog {
    private WithdrawListener listener;

    public WithdrawTaxDialog(Context context, WithdrawListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_withdraw_tax);

        ImageView closeView = (ImageView) findViewById(R.id.img_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageView withdrawView = (ImageView) findViewById(R.id.img_withdraw);
        withdrawView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the withdraw button only dismisses the dialog.
                if (listener != null) {
                    listener.onWithdraw();
                }
                dismiss();
            }
        });

        TextView textView = (TextView) findViewById(R.id.tv_total_withdraw);
        String text = "本月已累积申请提现：348912.23元";
        SpannableString content = new SpannableString(text);
        // The span runs from just after the full-width colon up to 元. Here the colon is at index 9
        // and 元 at index 19, so characters 10 to 18, the digits and the decimal point, take the
        // highlight color.
        content.setSpan(new ForegroundColorSpan(Color.parseColor("#FE0202")), text.indexOf("：") + 1, text.indexOf("元"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(content);


        // The transparent background hides the default dialog frame around the layout.
        getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
    }

    public interface WithdrawListener {
        void onWithdraw();
    }
}
