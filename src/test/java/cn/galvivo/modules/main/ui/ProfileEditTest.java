package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.main.ui.activity.UserInfoEditActivity;
import cn.galvivo.modules.main.ui.views.BirthdayPickerView;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.CountrySelectActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Editing my profile: the birthday picked in the date picker is saved to the server and
 * shown, beside the account's registration date; the region is picked level by level.
 */
@RunWith(StubServerRunner.class)
public class ProfileEditTest {
    private final StubServer server = StubServer.get();

    @Test
    public void thePickedBirthdayIsSavedAndShown() throws Exception {
        ServerApi.requestPhoneCode("13800005555", "login");
        String token = ServerApi.verifyPhoneCode("13800005555", server.store().smsCodes.get("13800005555"), "login", false);
        int me = ServerApi.loginByPhoneToken("13800005555", token).getIdInServer();
        ActManager.setFromStart(true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"user_info\",\"data\":{\"id\":" + me + "}}"), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(UserInfoEditActivity.class.getName(), intent.getComponent().getClassName());
        UserInfoEditActivity screen = Robolectric.buildActivity(UserInfoEditActivity.class, intent).setup().visible().get();
        // taps do nothing until the user's details have come
        await("loaded", () -> {
            screen.findViewById(R.id.ll_birthday).performClick();
            return ShadowDialog.getLatestDialog() instanceof BirthdayPickerView;
        });
        assertNotNull(server.lastCall("v1/user/" + me + "/detail"));
        // the day the account was made
        assertTrue(((TextView) screen.findViewById(R.id.tv_registration_time)).getText().toString().matches("\\d{4}-\\d{2}-\\d{2}"));
        BirthdayPickerView picker = (BirthdayPickerView) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertEquals("1970", picker.getSelectedYear());
        picker.setSelectedItem(1990, 5, 6);
        picker.findViewById(R.id.tv_confirm).performClick();

        await("saved", () -> server.lastCall("user/profile") != null);
        JsonObject account = server.store().users.get(me);
        assertEquals("1990-05-06", account.get("user_birthday").getAsString());
        await("shown", () -> "1990-05-06".equals(((TextView) screen.findViewById(R.id.tv_user_birthday)).getText().toString()));
    }

    @Test
    public void theRegionIsPickedLevelByLevelWithLocatingAllowed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CountrySelectActivity countries = Robolectric.buildActivity(CountrySelectActivity.class).setup().visible().get();
        // row 0 is the header: 中国
        ((ListView) countries.findViewById(com.moxin.caipai.R.id.list_view)).performItemClick(null, 1, 1);
        CountrySelectActivity provinces = Robolectric.buildActivity(CountrySelectActivity.class,
                shadowOf(countries).getNextStartedActivity()).setup().visible().get();
        ListView provinceList = provinces.findViewById(com.moxin.caipai.R.id.list_view);
        // 广东, then back from its cities and 浙江 instead
        provinceList.performItemClick(null, 3, 3);
        shadowOf(provinces).receiveResult(shadowOf(provinces).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        provinceList.performItemClick(null, 4, 4);
        CountrySelectActivity cities = Robolectric.buildActivity(CountrySelectActivity.class,
                shadowOf(provinces).getNextStartedActivity()).setup().visible().get();
        // 杭州
        ((ListView) cities.findViewById(com.moxin.caipai.R.id.list_view)).performItemClick(null, 1, 1);

        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
        assertEquals("中国 浙江 杭州", shadowOf(cities).getResultIntent().getStringExtra("select").trim());
    }
}
