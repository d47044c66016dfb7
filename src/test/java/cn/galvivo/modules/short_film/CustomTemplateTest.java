package cn.galvivo.modules.short_film;

import static cn.galvivo.modules.album_new.Screens.layout;
import static cn.galvivo.modules.short_film.FilmSupport.dialog;
import static cn.galvivo.modules.short_film.FilmSupport.json;
import static cn.galvivo.modules.short_film.FilmSupport.login;
import static cn.galvivo.modules.short_film.FilmSupport.next;
import static cn.galvivo.modules.short_film.FilmSupport.showSurface;
import static cn.galvivo.modules.short_film.FilmSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.short_film.activity.CustomDetailActivity;
import cn.galvivo.modules.short_film.activity.CustomDetailEditActivity;
import cn.galvivo.modules.short_film.activity.CustomDetailMineActivity;
import cn.galvivo.modules.short_film.activity.CustomListActivity;
import cn.galvivo.modules.short_film.activity.ShortFilmEditMainActivity;
import cn.galvivo.modules.short_film.bean.CustomJSONBean;
import cn.galvivo.modules.short_film.bean.ScenariosJSONBean;
import cn.galvivo.modules.short_film.manager.ShortFilmJSONManager;
import cn.galvivo.modules.short_film.view.BaseFilmPreviewBox;
import cn.galvivo.stub.server.Reply;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.util.MessageDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the editor's "add" panel the user picks a custom template, types its line, orders
 * it, and the rendered custom scene goes into the film.
 */
@RunWith(StubServerRunner.class)
public class CustomTemplateTest {
    private final StubServer server = StubServer.get();

    @After
    public void closeFilm() {
        FilmSupport.closeFilm();
    }

    @Test
    public void ordersACustomTemplateAndPutsItInTheFilm() throws Exception {
        seedWeddingTemplate();
        login("13900000030");
        ShortFilmEditMainActivity editor = FilmSupport.makeFilm("婚礼");

        // the "add" tile, then the custom item of the panel (the film has a head, so it is box 5)
        RecyclerView segments = editor.findViewById(R.id.video_list_grid_view);
        segments.getChildAt(segments.getChildCount() - 1).performClick();
        editor.findViewById(R.id.box_5).performClick();

        CustomListActivity list = next(editor, CustomListActivity.class);
        RecyclerView templates = list.findViewById(com.moxin.caipai.R.id.rv_list);
        until(() -> {
            layout(list);
            return templates.getChildCount() == 1;
        });
        templates.getChildAt(0).performClick();

        CustomDetailEditActivity edit = order(next(list, CustomDetailActivity.class), "张三李四");

        // the render is ordered, and its result opens for a preview
        CustomDetailMineActivity mine = next(edit, CustomDetailMineActivity.class);
        assertEquals("张三李四", server.lastCall("v1/video/ae/template/wedding/render").jsonObject()
                .getAsJsonArray("content").get(0).getAsJsonObject().get("value").getAsString());
        showSurface((BaseFilmPreviewBox) mine.findViewById(R.id.preview_box));
        until(() -> "ae".equals(ShortFilmJSONManager.INS.getScenariosJSONBean(ShortFilmJSONManager.INS.getScenariosSize() - 2).type));
        mine.findViewById(R.id.btn_use).performClick();
        next(mine, ShortFilmEditMainActivity.class);

        ScenariosJSONBean custom = ShortFilmJSONManager.INS.getScenariosJSONBean(ShortFilmJSONManager.INS.getScenariosSize() - 2);
        String textVideo = new String(Files.readAllBytes(Paths.get(((CustomJSONBean) custom.data).text_video)), StandardCharsets.UTF_8);
        assertTrue(textVideo.contains("张三李四"));
        assertEquals("ae-wedding", custom.templateConf.cloud_code);
    }

    @Test
    public void anEmptyLineIsNotOrdered() throws Exception {
        order("13900000130", "");

        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("第1行文字不符合规则，请修改", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastCall("v1/video/ae/template/wedding/render"));
    }

    @Test
    public void aRefusedOrderClosesTheLoading() throws Exception {
        server.route("POST", "v1/video/ae/template/{template_id}/render",
                call -> Reply.raw(503, "text/plain", "busy".getBytes(StandardCharsets.UTF_8)));
        CustomDetailEditActivity edit = order("13900000230", "张三李四");

        // the server refuses the order: the screen stays, its loading closed, for another try
        until(() -> server.lastCall("v1/video/ae/template/wedding/render") != null
                && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aMissingTemplateClosesTheLoading() throws Exception {
        login("13900000430");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(CustomDetailActivity.class,
                new Intent(app, CustomDetailActivity.class).putExtra("template_id", "gone")).setup();
        // the server has no such template: the loading closes instead of covering the page
        until(() -> server.lastCall("v1/video/ae/template/gone/info") != null
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCheckWithoutAnAnswerEndsTheWait() throws Exception {
        Reply[] check = {Reply.HANG_UP};
        server.route("GET", "v1/video/ae/task/{task_id}/check", call -> check[0]);
        CustomDetailEditActivity edit = order("13900000530", "张三李四");
        // the check fails on the network, then answers without a body: each time the dialog
        // reports it and closes, and the order button comes back for another try
        until(() -> "渲染失败".equals(ShadowToast.getTextOfLatestToast())
                && edit.findViewById(R.id.btn_edit).getVisibility() == View.VISIBLE);
        check[0] = Reply.raw(503, "text/plain", "busy".getBytes(StandardCharsets.UTF_8));
        ShadowToast.reset();
        edit.findViewById(R.id.btn_edit).performClick();
        until(() -> "渲染失败".equals(ShadowToast.getTextOfLatestToast())
                && edit.findViewById(R.id.btn_edit).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aCheckAnsweredAfterCancellingIsDropped() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        server.route("GET", "v1/video/ae/task/{task_id}/check", call -> {
            asked.countDown();
            answer.await(20, TimeUnit.SECONDS);
            return Reply.ok(json("{\"status\":\"3\"}"));
        });
        CustomDetailEditActivity edit = order("13900000630", "张三李四");
        until(() -> asked.getCount() == 0);
        // the user gives up while the check is on its way; the render is done meanwhile
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        dialog(MessageDialog.class).findViewById(R.id.btn_right).performClick();
        // the dialog's fragment is gone (it was shown with the tag "")
        until(() -> edit.getFragmentManager().findFragmentByTag("") == null);
        // the late answer changes nothing: no crash, and no result screen opens
        answer.countDown();
        long settled = System.currentTimeMillis() + 1000;
        until(() -> System.currentTimeMillis() > settled);
        assertNull(shadowOf(edit).peekNextStartedActivity());
    }

    @Test
    public void aRenderDoneWhileTheAppIsAwayOpensItsResult() throws Exception {
        CustomDetailEditActivity edit = order("13900000730", "张三李四");
        until(() -> edit.getFragmentManager().findFragmentByTag("") != null);
        // the user leaves the app during the wait: the screen saves its state
        new Instrumentation().callActivityOnSaveInstanceState(edit, new Bundle());
        next(edit, CustomDetailMineActivity.class);
    }

    /** Orders the wedding template with the line typed; gives the edit screen. */
    private CustomDetailEditActivity order(String phone, String line) throws Exception {
        seedWeddingTemplate();
        login(phone);
        Application app = RuntimeEnvironment.getApplication();
        CustomDetailActivity detail = Robolectric.buildActivity(CustomDetailActivity.class,
                new Intent(app, CustomDetailActivity.class).putExtra("template_id", "wedding")).setup().get();
        return order(detail, line);
    }

    /** Uses the wedding template shown on the detail screen with the line typed; gives the edit screen. */
    private CustomDetailEditActivity order(CustomDetailActivity detail, String line) {
        until(() -> "婚礼请柬".contentEquals(((TextView) detail.findViewById(R.id.tv_title)).getText()));
        detail.findViewById(R.id.btn_use).performClick();
        CustomDetailEditActivity edit = next(detail, CustomDetailEditActivity.class);
        RecyclerView lines = edit.findViewById(R.id.recyclerView);
        until(() -> {
            layout(edit);
            return lines.getChildCount() == 1;
        });
        ((EditText) lines.getChildAt(0).findViewById(R.id.et_text)).setText(line);
        edit.findViewById(R.id.btn_edit).performClick();
        return edit;
    }

    private void seedWeddingTemplate() {
        server.store().files.put("ae/wedding/preview.mp4", "wedding preview".getBytes(StandardCharsets.UTF_8));
        server.store().files.put("ae/wedding/mask.mp4", "wedding mask".getBytes(StandardCharsets.UTF_8));
        server.store().files.put("ae/wedding/conf.json",
                "{\"type\":\"ae\",\"duration\":4,\"resource\":[]}".getBytes(StandardCharsets.UTF_8));
        server.store().list("ae_templates").add(json("{\"template_id\":\"wedding\",\"name\":\"婚礼请柬\","
                + "\"desc\":\"写上新人的名字\",\"available\":true,\"estimated_time\":1,"
                + "\"preview_video\":\"" + server.baseUrl() + "cdn/ae/wedding/preview.mp4\","
                + "\"content\":[{\"hint\":\"新人\",\"min\":\"1\",\"max\":\"8\",\"type\":\"text\"}],"
                + "\"mask_video_path\":\"ae/wedding/mask.mp4\",\"config_path\":\"ae/wedding/conf.json\","
                + "\"cloud_code\":\"ae-wedding\"}"));
        server.store().list("film_add_items").add(json("{\"type\":\"ae\",\"logo_url\":\"" + server.baseUrl() + "cdn/add/ae.png\"}"));
    }
}
