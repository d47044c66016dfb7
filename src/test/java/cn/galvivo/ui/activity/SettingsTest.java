package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.login;
import static cn.galvivo.ui.activity.ActivitySupport.next;
import static cn.galvivo.ui.activity.ActivitySupport.route;
import static cn.galvivo.ui.activity.ActivitySupport.shows;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.main.ui.activity.BlackListActivity;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.view.CheckBoxView;
import cn.galvivo.util.MessageDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings (route `setting`): the push settings list the server's kinds of message under
 * their groups, and turning one off is saved for the user; the blacklist lists whom I blocked.
 */
@RunWith(StubServerRunner.class)
public class SettingsTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aPushSwitchTurnedOffIsSavedForTheUser() throws Exception {
        server.store().config.add("push_groups", JsonParser.parseString("[{\"key\":\"social\",\"title\":\"互动\"}]"));
        server.store().config.add("push_messages", JsonParser.parseString("[{\"key\":\"comment\",\"title\":\"评论\",\"group\":\"social\"}]"));
        JsonObject me = login("13800008031");

        SettingActivity settings = route("{\"page\":\"setting\"}", SettingActivity.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.logout).getVisibility());
        settings.findViewById(R.id.push_box).performClick();
        PushSettingActivity push = next(settings, PushSettingActivity.class);
        until(() -> shows(push, "互动") && shows(push, "评论"));

        RecyclerView list = push.findViewById(R.id.rcv_msg);
        CheckBoxView box = list.getChildAt(1).findViewById(R.id.cbv_push);
        assertTrue(box.isSelected());
        View track = box.findViewById(R.id.box);
        long now = SystemClock.uptimeMillis();
        track.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(box.isSelected());
        until(() -> me.has("push_settings"));
        assertEquals(0, me.getAsJsonObject("push_settings").get("comment").getAsInt());
    }

    @Test
    public void theUpdateTheServerOffersIsShownByTheAboutPagesCheck() throws Exception {
        server.store().config.add("app_update", JsonParser.parseString("{\"version_code\":300,\"version\":\"5.3.0\","
                + "\"upgrade_url\":\"" + server.baseUrl() + "cdn/apk/5.3.0.apk\",\"apk_md5\":\"0cc175b9c0f1b6a831c399e269772661\","
                + "\"upgrade\":\"recommended\",\"intro\":\"新增故事相册\"}"));
        SettingActivity settings = route("{\"page\":\"setting\"}", SettingActivity.class);
        settings.findViewById(R.id.about_box).performClick();
        AboutActivity about = next(settings, AboutActivity.class);

        about.findViewById(R.id.check_update).performClick();
        until(() -> ShadowDialog.getLatestDialog() instanceof MessageDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("新增故事相册", ((TextView) offer.findViewById(R.id.content)).getText().toString());
        assertEquals("1", server.lastCall("app/version").param("version_code"));
    }

    @Test
    public void theBlacklistShowsWhomIBlockedAndUnblocksThem() throws Exception {
        JsonObject me = login("13800008032");
        JsonObject blocked = server.store().newUser("Hei", null);
        JsonObject entry = new JsonObject();
        entry.add("owner", me.get("id"));
        entry.add("user", blocked.get("id"));
        server.store().<JsonObject>list("blacklist").add(entry);

        SettingActivity settings = route("{\"page\":\"setting\"}", SettingActivity.class);
        settings.findViewById(R.id.black_list_box).performClick();
        BlackListActivity list = next(settings, BlackListActivity.class);
        until(() -> shows(list, "Hei"));
        list.findViewById(R.id.topBarRightBtn).performClick();
        list.findViewById(R.id.select_all).performClick();
        list.findViewById(R.id.delete).performClick();

        until(() -> list.findViewById(R.id.blank_view).getVisibility() == View.VISIBLE);
        assertTrue(server.store().<JsonObject>list("blacklist").isEmpty());
    }
}
