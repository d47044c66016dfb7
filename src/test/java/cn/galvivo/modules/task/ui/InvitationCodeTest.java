package cn.galvivo.modules.task.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.dialog;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.text;
import static cn.galvivo.modules.main.ui.MainUiSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.task.ui.activity.InvitationCodeActivity;
import cn.galvivo.modules.task.ui.dialog.BindWxDialog;
import cn.galvivo.modules.task.ui.dialog.WithdrawTaxDialog;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The invitation code screen. Its button opens the bind-WeChat dialog with the tax
 * dialog on top; the code typed is kept on the screen and sent nowhere.
 */
@RunWith(StubServerRunner.class)
public class InvitationCodeTest {
    private final StubServer server = StubServer.get();

    @Test
    public void submittingACodeOpensTheBindAndTaxDialogs() {
        login("13800006701");
        InvitationCodeActivity screen = Robolectric.buildActivity(InvitationCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InvitationCodeActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        int before = server.allCalls().size();

        ((EditText) screen.findViewById(R.id.et_invitation_code)).setText("GV6701");
        screen.findViewById(R.id.tv_bind).performClick();

        WithdrawTaxDialog tax = dialog(WithdrawTaxDialog.class);
        BindWxDialog bind = dialog(BindWxDialog.class);
        assertEquals("本月已累积申请提现：348912.23元", text(tax, R.id.tv_total_withdraw));
        tax.findViewById(R.id.img_withdraw).performClick();
        assertEquals("withdraw clicked", toast());
        assertFalse(tax.isShowing());

        bind.findViewById(R.id.tv_bind).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(bind.isShowing());
        TextView bonus = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("新手奖金 +424.0", bonus.getText().toString());

        assertEquals("GV6701", ((EditText) screen.findViewById(R.id.et_invitation_code)).getText().toString());
        for (Call call : server.allCalls().subList(before, server.allCalls().size())) {
            assertFalse(call.path, call.query.containsValue("GV6701")
                    || new String(call.body, StandardCharsets.UTF_8).contains("GV6701"));
        }
    }
}
