package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.await;
import static cn.galvivo.modules.main.ui.MainUiSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.main.ui.activity.MyUploadActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.MyFavsActivity;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.MessageDialog;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * My uploaded works, listed apart from others' works, and made private; the works I faved, in my
 * favourites.
 */
@RunWith(StubServerRunner.class)
public class MyWorksTest {
    private final StubServer server = StubServer.get();

    @Test
    public void myUploadsAreListedAndOneIsMadePrivate() throws Exception {
        ServerApi.requestPhoneCode("13800008888", "login");
        String token = ServerApi.verifyPhoneCode("13800008888", server.store().smsCodes.get("13800008888"), "login", false);
        int me = ServerApi.loginByPhoneToken("13800008888", token).getIdInServer();
        JsonObject mine = work(me, "我的毕业相册");
        work(server.store().newUser("别人", null).get("id").getAsInt(), "别人的作品");
        ActManager.setFromStart(true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"upload_work\",\"data\":{}}"), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyUploadActivity.class.getName(), intent.getComponent().getClassName());
        MyUploadActivity screen = Robolectric.buildActivity(MyUploadActivity.class, intent).setup().visible().get();
        await("listed", () -> texts(screen.getWindow().getDecorView()).contains("我的毕业相册"));
        assertFalse(texts(screen.getWindow().getDecorView()).contains("别人的作品"));
        assertTrue(texts(screen.getWindow().getDecorView()).contains("公开"));

        screen.findViewById(R.id.private_setting).performClick();
        MessageDialog dialog = (MessageDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.btn_right).performClick();
        await("private", () -> mine.has("published") && !mine.get("published").getAsBoolean());
        await("shown", () -> texts(screen.getWindow().getDecorView()).contains("私密"));
    }

    @Test
    public void theWorksIFavedAreMyFavourites() throws Exception {
        ServerApi.requestPhoneCode("13800008889", "login");
        String token = ServerApi.verifyPhoneCode("13800008889", server.store().smsCodes.get("13800008889"), "login", false);
        ServerApi.loginByPhoneToken("13800008889", token);
        int other = server.store().newUser("阿花", null).get("id").getAsInt();
        JsonObject faved = work(other, "海边日落");
        work(other, "山间小路");
        // as the video page's 收藏 does
        assertTrue(ServerApi.favVideo(faved.get("id").getAsInt(), true, null, null, null, null, null));
        ActManager.setFromStart(true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"my_favfilm\",\"data\":{}}"), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MyFavsActivity.class.getName(), intent.getComponent().getClassName());
        MyFavsActivity screen = Robolectric.buildActivity(MyFavsActivity.class, intent).setup().visible().get();
        await("listed", () -> texts(screen.getWindow().getDecorView()).contains("海边日落"));
        assertFalse(texts(screen.getWindow().getDecorView()).contains("山间小路"));
    }

    private JsonObject work(int owner, String name) {
        JsonObject video = new JsonObject();
        video.addProperty("id", server.store().newId());
        video.addProperty("user_id", owner);
        video.addProperty("name", name);
        server.store().<JsonObject>list("videos").add(video);
        return video;
    }
}
