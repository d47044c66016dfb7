package cn.galvivo.ui.activity.hanlder;

import static cn.galvivo.modules.main.ui.MainUiSupport.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ListView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.BindPhoneActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ormlite.dao.MaterialDao;
import cn.galvivo.ormlite.dao.UserDao;
import cn.galvivo.ormlite.dao.VideoDao;
import cn.galvivo.ormlite.model.Material;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.ormlite.model.Video;
import cn.galvivo.server.bean.TaskInfo;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.NewShareActivity;
import cn.galvivo.ui.activity.ShareActivity;

import com.google.gson.JsonObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.Tencent;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing from the share sheet (NewShareActivity): the server's share page goes to the
 * chosen platform through ShareHelper; in-app channels are shared by the server; an account
 * without a phone is sent to bind one first. A made video's share screen (ShareActivity) sends
 * the user's square and material choices with the share.
 */
@RunWith(StubServerRunner.class)
public class ShareHelperTest {
    private final StubServer server = StubServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The screen the user shares from. */
    private Activity from;

    @Before
    public void setUp() {
        ActManager.setFromStart(true);
        from = Robolectric.buildActivity(Activity.class).setup().get();
        Tencent.requests.clear();
        WeiboShareSDK.requests.clear();
    }

    @Test
    public void aProfileSharedToQqCarriesTheServersSharePage() {
        signIn("13800005555");
        String friend = server.store().newUser("小红", null).get("id").getAsString();

        Activity sheet = openSheet(friend, "user");
        pick(sheet, "6");
        await("sent to QQ", () -> !Tencent.requests.isEmpty());

        Call asked = server.lastCall("common/share");
        assertEquals("user", asked.param("kind"));
        assertEquals(friend, asked.param("id"));
        assertEquals("6", asked.param("channel"));
        Bundle sent = Tencent.requests.get(0);
        assertEquals("shareToQQ", sent.getString("action"));
        assertEquals("小红", sent.getString("title"));
        assertEquals(server.baseUrl() + "share/user/" + friend, sent.getString("targetUrl"));
    }

    @Test
    public void anAccountWithoutAPhoneIsSentToBindOneAndNothingIsShared() {
        User user = ServerApi.loginBySocial("f", "weixin", "wx-share-1", null);
        ServerApi.syncToken(user.getAtk());
        UserDao.getInstance().createOrUpdate(user);
        String friend = server.store().newUser("小红", null).get("id").getAsString();

        Activity sheet = openSheet(friend, "user");
        pick(sheet, "6");
        Intent next = await(sheet, BindPhoneActivity.class);

        assertEquals("common_share", next.getStringExtra("place"));
        assertTrue(Tencent.requests.isEmpty());
    }

    @Test
    public void weiboGetsThePageOnlyWhenItsAppIsInstalled() {
        signIn("13800005555");
        String friend = server.store().newUser("小明", null).get("id").getAsString();
        Activity sheet = openSheet(friend, "user");

        pick(sheet, "4");
        await("answered", () -> server.lastCall("common/share") != null);
        await("told", () -> app.getString(R.string.no_weibo_setup).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(WeiboShareSDK.requests.isEmpty());

        PackageInfo weibo = new PackageInfo();
        weibo.packageName = "com.sina.weibo";
        weibo.applicationInfo = new ApplicationInfo();
        weibo.applicationInfo.packageName = weibo.packageName;
        shadowOf(app.getPackageManager()).installPackage(weibo);
        pick(sheet, "4");
        await("sent to Weibo", () -> !WeiboShareSDK.requests.isEmpty());
        WebpageObject page = (WebpageObject) ((SendMultiMessageToWeiboRequest) WeiboShareSDK.requests.get(0)).multiMessage.mediaObject;
        assertEquals("小明", page.title);
        assertEquals(server.baseUrl() + "share/user/" + friend, page.actionUrl);
    }

    @Test
    public void theCircleIsSharedByTheServerWithoutAnyPlatform() {
        signIn("13800005555");
        String friend = server.store().newUser("小红", null).get("id").getAsString();

        Activity sheet = openSheet(friend, "user");
        pick(sheet, "15");
        await("shared", () -> !server.store().<JsonObject>list("shares").isEmpty());
        await("told", () -> app.getString(R.string.s_s).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(friend, server.store().<JsonObject>list("shares").get(0).get("id").getAsString());
        assertTrue(Tencent.requests.isEmpty());
        assertTrue(WeiboShareSDK.requests.isEmpty());
        assertNull(shadowOf(sheet).getNextStartedActivity());
    }

    @Test
    public void aMadeVideoGoesToTheSquareWithTheMaterialsLeftCheckedOnlyWhenTheUserSaysSo() {
        signIn("13800005556");
        JsonObject work = new JsonObject();
        work.addProperty("id", 703);
        server.store().<JsonObject>list("videos").add(work);
        Video video = new Video();
        video.setSlideType(5);
        video.setSlideCode("made-1");
        video.setIdInServer(703);
        video.setUploaded(true);
        video.setScenes("[{\"kind\":5,\"code\":\"m1\"},{\"kind\":5,\"code\":\"m2\"}]");
        VideoDao.getInstance().create(video);
        for (int i = 1; i <= 2; i++) {
            Material material = new Material();
            material.setMaterialType(7);
            material.setMaterialCode("m" + i);
            material.setConfigPath("photos/" + AppConfig.userImageDir + "/m" + i);
            material.setIdInServer(40 + i);
            MaterialDao.getInstance().create(material);
        }
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent(from, ShareActivity.class).putExtra("data", video)).setup().visible().get();
        layout(share);
        // the second material is left out
        ((ListView) share.findViewById(R.id.material_list)).getChildAt(1).findViewById(R.id.check).performClick();

        GridView channels = share.findViewById(R.id.gridview);
        // 彩友圈, the in-app circle
        channels.performItemClick(null, 5, 5);
        await("shared", () -> server.store().<JsonObject>list("shares").size() == 1);
        JsonObject shared = server.store().<JsonObject>list("shares").get(0);
        assertTrue(shared.get("square").getAsBoolean());
        assertEquals("[41]", String.valueOf(shared.get("material_ids")));

        // unchecking the square unchecks the materials with it
        share.findViewById(R.id.squre_share).performClick();
        channels.performItemClick(null, 5, 5);
        await("shared again", () -> server.store().<JsonObject>list("shares").size() == 2);
        shared = server.store().<JsonObject>list("shares").get(1);
        assertFalse(shared.get("square").getAsBoolean());
        assertFalse(shared.has("material_ids"));
    }

    /** A phone sign-in by SMS code, as the login screen makes it. */
    private void signIn(String phone) {
        ServerApi.requestPhoneCode(phone, "login");
        String token = ServerApi.verifyPhoneCode(phone, server.store().smsCodes.get(phone), "login", false);
        assertTrue(ServerApi.loginByPhoneToken(phone, token) != null);
    }

    private Activity openSheet(String id, String kind) {
        new NewShareActivity.ShareParams(from, id, kind).share();
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(NewShareActivity.class, intent).setup().get();
    }

    /** Taps the sheet's entry of the channel. */
    private static void pick(Activity sheet, String channel) {
        GridView grid = sheet.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (channel.equals(((TaskInfo) grid.getAdapter().getItem(i)).state)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no channel " + channel);
    }

    private static Intent await(Activity from, Class<?> screen) {
        Intent[] started = new Intent[1];
        await(screen.getSimpleName(), () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(screen.getName())) started[0] = next;
            return started[0] != null;
        });
        return started[0];
    }

    private static void await(String what, BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, done.getAsBoolean());
    }
}
