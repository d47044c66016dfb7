package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.confirm;
import static cn.galvivo.modules.main.ui.MainUiSupport.dialog;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.next;
import static cn.galvivo.modules.main.ui.MainUiSupport.text;
import static cn.galvivo.modules.main.ui.MainUiSupport.toast;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.AuthenticationIDCardActivity;
import cn.galvivo.modules.main.ui.activity.MyWalletActivity;
import cn.galvivo.modules.main.ui.activity.VerifyBankPhoneActivity;
import cn.galvivo.modules.main.ui.activity.VerifyBankSMSActivity;
import cn.galvivo.modules.main.ui.activity.VerifyBankUserActivity;
import cn.galvivo.modules.main.ui.activity.WithDrawActivity;
import cn.galvivo.modules.main.ui.activity.WithDrawTipDialogActivity;
import cn.galvivo.modules.main.ui.activity.WithdrawBonusActivity;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MessageDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The wallet, withdrawing coins to WeChat once verified, and binding the bank card that
 * bonus cash goes to.
 */
@RunWith(StubServerRunner.class)
public class WalletTest {
    private final StubServer server = StubServer.get();

    private WithDrawActivity openWithdraw(JsonObject me) {
        MyWalletActivity wallet = Robolectric.buildActivity(MyWalletActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyWalletActivity.class)).setup().get();
        TextView profit = wallet.findViewById(R.id.profit);
        until(() -> "12.00".contentEquals(profit.getText()));
        assertEquals("7", ((TextView) wallet.findViewById(R.id.diamond_count)).getText().toString());
        wallet.findViewById(R.id.withdrawals).performClick();
        WithDrawActivity withdraw = next(wallet, WithDrawActivity.class);
        TextView available = withdraw.findViewById(R.id.profit);
        until(() -> "12.00".contentEquals(available.getText()));
        return withdraw;
    }

    private JsonObject earner(String phone) {
        JsonObject me = login(phone);
        me.addProperty("cai_coin", 120);
        me.addProperty("diamond_count", 7);
        return me;
    }

    @Test
    public void aVerifiedUserWithdrawsCoinsToWechat() {
        JsonObject me = earner("13800006201");
        me.addProperty("authentication", 2);
        me.addProperty("wechat_open_id", "wx-open-1");
        WithDrawActivity withdraw = openWithdraw(me);

        withdraw.findViewById(R.id.tv_withdraw).performClick();
        WithDrawTipDialogActivity tip = next(withdraw, WithDrawTipDialogActivity.class);
        assertEquals("本次可提现12.00元", ((TextView) tip.findViewById(R.id.tv_title1)).getText().toString());
        tip.findViewById(R.id.iv_withdraw1).performClick();

        MessageDialog done = dialog(MessageDialog.class);
        assertTrue(text(done, R.id.content).contains("12.00"));
        assertEquals(1200, server.store().<JsonObject>list("withdrawals").get(0).get("amount_fen").getAsInt());
        assertEquals(0, me.get("cai_coin").getAsInt());
        done.dismiss();
        TextView button = withdraw.findViewById(R.id.tv_withdraw);
        until(() -> "提现审核中".contentEquals(button.getText()));
    }

    @Test
    public void withdrawingWaitsForRealNameVerification() {
        JsonObject me = earner("13800006202");
        WithDrawActivity withdraw = openWithdraw(me);

        withdraw.findViewById(R.id.tv_withdraw).performClick();
        MessageDialog ask = dialog(MessageDialog.class);
        assertEquals("提现需要先完成实名认证", text(ask, R.id.content));
        confirm(ask);

        next(withdraw, AuthenticationIDCardActivity.class);
        assertTrue(server.store().<JsonObject>list("withdrawals").isEmpty());
        assertEquals(120, me.get("cai_coin").getAsInt());
    }

    @Test
    public void aBankCardOfTheVerifiedNameIsBoundWithTheBanksCode() {
        JsonObject me = login("13800006203");
        me.addProperty("authentication", 2);
        me.addProperty("real_name", "张三");
        me.addProperty("bonus_fen", 500);
        WithdrawBonusActivity bonus = Robolectric.buildActivity(WithdrawBonusActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WithdrawBonusActivity.class)).setup().get();
        TextView cash = bonus.findViewById(R.id.profit);
        until(() -> "5.00".contentEquals(cash.getText()));
        bonus.findViewById(R.id.tv_add_bank_card).performClick();

        VerifyBankUserActivity user = next(bonus, VerifyBankUserActivity.class);
        ((EditText) user.findViewById(R.id.et_user_name)).setText("李四");
        ((EditText) user.findViewById(R.id.et_bank_card_account)).setText("6222020000000000000");
        user.findViewById(R.id.tv_next_action).performClick();
        until(() -> server.lastCall("v1/user/add/bank_card") != null);
        assertTrue(me.has("bank_pending") == false);

        ((EditText) user.findViewById(R.id.et_user_name)).setText("张三");
        until(() -> {
            user.findViewById(R.id.tv_next_action).performClick();
            return me.has("bank_pending");
        });
        VerifyBankPhoneActivity phone = next(user, VerifyBankPhoneActivity.class);
        ((EditText) phone.findViewById(R.id.et_phone_number)).setText("13900006203");
        phone.findViewById(R.id.tv_send_sms).performClick();
        VerifyBankSMSActivity sms = next(phone, VerifyBankSMSActivity.class);
        String code = server.store().smsCodes.get("13900006203");
        assertEquals(4, code.length());
        ((EditText) sms.findViewById(R.id.et_sms)).setText(code);
        sms.findViewById(R.id.tv_sure).performClick();

        next(sms, WithdrawBonusActivity.class);
        assertEquals("银行卡绑定成功", toast());
        assertEquals("13900006203", me.getAsJsonObject("bank").get("phone").getAsString());
    }
}
