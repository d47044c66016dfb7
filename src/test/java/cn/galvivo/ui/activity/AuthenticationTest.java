package cn.galvivo.ui.activity;

import static cn.galvivo.modules.main.ui.MainUiSupport.confirm;
import static cn.galvivo.modules.main.ui.MainUiSupport.dialog;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.next;
import static cn.galvivo.modules.main.ui.MainUiSupport.text;
import static cn.galvivo.modules.main.ui.MainUiSupport.toast;
import static cn.galvivo.modules.main.ui.MainUiSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.AuthenticationIDCardActivity;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MessageDialog;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Real-name verification, as the live screen asks for it (passport_status) and as the
 * wallet asks for it (AuthenticationIDCardActivity).
 */
@RunWith(StubServerRunner.class)
public class AuthenticationTest {
    private static final String ID = "11010519491231002X";
    private final StubServer server = StubServer.get();

    private AuthenticationInputActivity openInput() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthenticationActivity.class)
                .putExtra("passport_status", 0).putExtra("passport_text", "开播需要实名认证");
        AuthenticationActivity start = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
        assertEquals("开播需要实名认证", ((TextView) start.findViewById(R.id.tv_msg)).getText().toString());
        start.findViewById(R.id.tv_start_auth).performClick();
        return next(start, AuthenticationInputActivity.class);
    }

    @Test
    public void aNameAndIdNumberGoToReview() {
        JsonObject me = login("13800001101");
        AuthenticationInputActivity input = openInput();
        ((EditText) input.findViewById(R.id.et_name)).setText("张三");
        ((EditText) input.findViewById(R.id.et_id_number)).setText(ID);
        assertTrue(input.findViewById(R.id.tv_submit).isEnabled());

        input.findViewById(R.id.tv_submit).performClick();

        AuthResultActivity result = next(input, AuthResultActivity.class);
        assertEquals("认证结果会在5个工作日内通知您，请耐心等待",
                ((TextView) result.findViewById(R.id.tv_msg_content)).getText().toString());
        assertEquals("张三", server.lastCall("user/bind_ID_Card").param("name"));
        assertEquals(1, me.get("authentication").getAsInt());
    }

    @Test
    public void aMalformedIdNumberIsRefusedBeforeAnyRequest() {
        login("13800001102");
        AuthenticationInputActivity input = openInput();
        ((EditText) input.findViewById(R.id.et_name)).setText("张三");
        ((EditText) input.findViewById(R.id.et_id_number)).setText("110105194912310021");

        input.findViewById(R.id.tv_submit).performClick();

        assertEquals("身份证格式不正确", toast());
        assertNull(server.lastCall("user/bind_ID_Card"));
    }

    @Test
    public void theWalletsFormSubmitsAndTheServerChecksTheNumberToo() {
        JsonObject me = login("13800001103");
        AuthenticationIDCardActivity form = Robolectric.buildActivity(AuthenticationIDCardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AuthenticationIDCardActivity.class)).setup().get();
        form.findViewById(R.id.tv_confirm).performClick();
        assertEquals("请填写真实姓名", toast());
        ((EditText) form.findViewById(R.id.edit_text_name)).setText("张三");
        ((EditText) form.findViewById(R.id.edit_text_id)).setText("110105194912310021");
        form.findViewById(R.id.tv_confirm).performClick();
        until(() -> "身份证号不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(me.has("id_card_num"));

        ((EditText) form.findViewById(R.id.edit_text_id)).setText(ID);
        form.findViewById(R.id.tv_confirm).performClick();

        MessageDialog done = dialog(MessageDialog.class);
        assertEquals("认证信息已提交，认证结果会在5个工作日内通知您", text(done, R.id.content));
        assertEquals(ID, me.get("id_card_num").getAsString());
        confirm(done);
        assertTrue(form.isFinishing());
    }
}
