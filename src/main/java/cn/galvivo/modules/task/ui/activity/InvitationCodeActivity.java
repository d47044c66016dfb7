/*
 * Shows an invitation-code screen whose bind button, on each tap, opens a BindWxDialog and then
 * immediately a WithdrawTaxDialog. The bind dialog's callback shows a custom centered toast with a
 * bonus amount, and the withdraw dialog's callback shows a short text toast.
 */
package cn.galvivo.modules.task.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvivo.R;
import cn.galvivo.application.BaseActivity;
import cn.galvivo.modules.task.ui.dialog.BindWxDialog;
import cn.galvivo.modules.task.ui.dialog.WithdrawTaxDialog;
import cn.galvivo.util.ToastUtil;

public class InvitationCodeActivity extends BaseActivity {

    private EditText codeInput;
    private TextView bindButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation_code);

        codeInput = (EditText) findViewById(R.id.et_invitation_code);
        bindButton = (TextView) findViewById(R.id.tv_bind);

        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BindWxDialog(InvitationCodeActivity.this.activity, new BindWxDialog.BindWxListener() {
                    @Override
                    public void onBind() {
                        // The int 424 is widened to float, so the toast text reads "新手奖金 +424.0".
                        showBonusToast(424);
                    }
                }).show();

                new WithdrawTaxDialog(InvitationCodeActivity.this.activity, new WithdrawTaxDialog.WithdrawListener() {
                    @Override
                    public void onWithdraw() {
                      ToastUtil.showToast(InvitationCodeActivity.this.activity,"withdraw clicked");
                    }
                }).show();
            }
        });

    }

    private void showBonusToast(float bonus) {
        Toast toast = new Toast(this);
        // Inflates against the decor view only to resolve layout params; attachToRoot false keeps
        // the view out of the window, and the toast hosts it instead.
        View view = LayoutInflater.from(this)
                .inflate(R.layout.layout_bonus_toast, (ViewGroup) getWindow().getDecorView(), false);
        ((TextView) view.findViewById(R.id.text)).setText("新手奖金 +" + bonus);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        // CENTER with zero offsets places the toast in the middle of the screen instead of at the
        // default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
