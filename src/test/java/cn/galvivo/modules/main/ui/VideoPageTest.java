package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.await;
import static cn.galvivo.modules.main.ui.MainUiSupport.dialog;
import static cn.galvivo.modules.main.ui.MainUiSupport.login;
import static cn.galvivo.modules.main.ui.MainUiSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.login_register.ui.activity.RegisterAndLoginActivity;
import cn.galvivo.modules.main.ui.activity.VideoPlayWithCommentActivity_B;
import cn.galvivo.modules.main.ui.activity.VideoReportActivity;
import cn.galvivo.net.ServerApi;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.dialog.BottomPopDialog;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.ui.view.v4.XBaseView;
import cn.galvivo.util.MyPreference;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The video page a feed tap opens shows the work and takes comments; commenting needs a
 * login.
 */
@RunWith(StubServerRunner.class)
public class VideoPageTest {
    private final StubServer server = StubServer.get();
    private Activity from;
    private int videoId;

    @Before
    public void setUp() {
        JsonObject author = server.store().newUser("阿花", null);
        JsonObject video = new JsonObject();
        videoId = server.store().newId();
        video.addProperty("id", videoId);
        video.add("user_id", author.get("id"));
        video.addProperty("name", "海边的日落");
        server.store().<JsonObject>list("videos").add(video);
        ActManager.setFromStart(true);
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void theVideoRouteShowsTheWorkAndPostsAComment() throws Exception {
        ServerApi.requestPhoneCode("13800007777", "login");
        String token = ServerApi.verifyPhoneCode("13800007777", server.store().smsCodes.get("13800007777"), "login", false);
        assertNotNull(ServerApi.loginByPhoneToken("13800007777", token));
        VideoPlayWithCommentActivity_B page = open();
        await("shown", () -> texts(page.getWindow().getDecorView()).contains("海边的日落"));

        page.findViewById(R.id.comment).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) page.findViewById(R.id.edit_text)).setText("真美");
        page.findViewById(R.id.tv_send).performClick();

        await("posted", () -> server.lastCall("v4/video/" + videoId + "/comment") != null);
        assertEquals("真美", server.lastCall("v4/video/" + videoId + "/comment").param("content"));
        // listed under the video once the answer is in, which carries no msg to toast
        await("listed", () -> texts(page.findViewById(R.id.video_play_list_view)).contains("真美"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void commentingLoggedOutOpensTheLoginScreen() throws Exception {
        VideoPlayWithCommentActivity_B page = open();
        await("shown", () -> texts(page.getWindow().getDecorView()).contains("海边的日落"));
        page.findViewById(R.id.comment).performClick();
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(RegisterAndLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("comment", login.getStringExtra(RegisterAndLoginActivity.EXTRA_ACTION));
    }

    @Test
    public void aReportFromTheMoreMenuReachesTheServerWithTheVideosId() throws Exception {
        login("13800007778");
        VideoPlayWithCommentActivity_B page = open();
        tapMoreMenuRow(page, R.string.report);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoReportActivity.class.getName(), intent.getComponent().getClassName());
        VideoReportActivity report = Robolectric.buildActivity(VideoReportActivity.class, intent).setup().visible().get();
        RecyclerView reasons = ((XBaseView<?, ?>) report.findViewById(R.id.x_base_view)).getRecyclerView();
        reasons.getChildAt(1).performClick();
        report.findViewById(R.id.topBarRightBtn).performClick();

        await("reported", report::isFinishing);
        assertEquals("video", server.lastCall("report").param("kind"));
        assertEquals(String.valueOf(videoId), server.lastCall("report").param("id"));
        assertEquals("3", server.lastCall("report").param("reason_id"));
        assertEquals(1, server.store().list("reports").size());
    }

    @Test
    public void aFolderPickedFromTheOwnersExportDialogIsKeptAndTheDialogComesBack() throws Exception {
        JsonObject me = login("13800007779");
        server.store().<JsonObject>list("videos").forEach(v -> {
            if (v.get("id").getAsInt() == videoId) v.add("user_id", me.get("id"));
        });
        VideoPlayWithCommentActivity_B page = open();
        tapMoreMenuRow(page, R.string.save_photo_album);
        AlertDialog export = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        export.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();

        // the folder picker's answer comes back to the page
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("file", "/sdcard/Films"));
        assertEquals("/sdcard/Films", MyPreference.INSTANCE.getLocalSave());
        assertNotSame(export, ShadowAlertDialog.getLatestDialog());
    }

    /** Once the page shows its more button, opens that menu and taps the row with the given text. */
    private static void tapMoreMenuRow(VideoPlayWithCommentActivity_B page, int text) {
        await("shown", () -> page.findViewById(R.id.topBarRightBtn).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.topBarRightBtn).performClick();
        ViewGroup rows = (ViewGroup) dialog(BottomPopDialog.class).findViewById(R.id.bottom_pop_root_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (page.getString(text).equals(((TextView) rows.getChildAt(i).findViewById(R.id.item_text)).getText().toString())) {
                rows.getChildAt(i).performClick();
            }
        }
    }

    private VideoPlayWithCommentActivity_B open() throws Exception {
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"video\",\"data\":{\"id\":" + videoId + "}}"), false);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(VideoPlayWithCommentActivity_B.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoPlayWithCommentActivity_B.class, intent).setup().visible().get();
    }
}
