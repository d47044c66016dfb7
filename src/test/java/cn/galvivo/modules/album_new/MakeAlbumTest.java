package cn.galvivo.modules.album_new;

import static cn.galvivo.modules.album_new.Screens.cameraPhoto;
import static cn.galvivo.modules.album_new.Screens.find;
import static cn.galvivo.modules.album_new.Screens.home;
import static cn.galvivo.modules.album_new.Screens.layout;
import static cn.galvivo.modules.album_new.Screens.login;
import static cn.galvivo.modules.album_new.Screens.next;
import static cn.galvivo.modules.album_new.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.galvivo.R;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.EditPhotoAndVideoActivity;
import cn.galvivo.modules.album_new.ui.activity.NewPhotoAndVideoSelectActivity;
import cn.galvivo.modules.album_new.ui.activity.StudioPreviewActivity;
import cn.galvivo.renderer.PreviewPlayer;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 32: making a photo album from the album route: two camera photos picked, the edit list,
 * then the studio downloads a template from the server and previews the album on it.
 */
@RunWith(StubServerRunner.class)
public class MakeAlbumTest {
    private final StubServer server = StubServer.get();

    @Test
    public void twoPhotosPreviewOnADownloadedTemplate() throws Exception {
        login("13900000320");
        StudioPreviewActivity studio = albumInStudio(server);
        // 2 photos, 3 s each on this template, which shows as chosen
        assertEquals(6, MediaSingleInstance.INSTANCE.duration);
        assertEquals("2001", MediaSingleInstance.INSTANCE.templateId);
        RecyclerView templates = studio.findViewById(R.id.rcv_template_list);
        layout(studio);
        assertEquals(View.VISIBLE, templates.getChildAt(1).findViewById(R.id.v_select).getVisibility());
    }

    /**
     * The way into the studio as the user takes it, up to a template downloaded, chosen and
     * previewed.
     */
    static StudioPreviewActivity albumInStudio(StubServer server) throws Exception {
        String config = "{\"template_id\":\"2001\",\"size\":{\"w\":720,\"h\":960},\"photo\":{\"duration\":3}}";
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(config.getBytes(StandardCharsets.UTF_8));
        }
        server.store().files.put("newalbum/templates/2001/config.json.gz", gz.toByteArray());
        JsonObject template = new JsonObject();
        template.addProperty("template_id", 2001);
        template.addProperty("name", "青春");
        template.addProperty("code", "qc");
        template.addProperty("config_path", "newalbum/templates/2001/config.json.gz");
        template.addProperty("cloud_code", "2001,newalbum/templates/2001/config.json");
        template.addProperty("available", true);
        server.store().<JsonObject>list("album_templates").add(template);

        NewPhotoAndVideoSelectActivity picker = pickerWithTwoPhotos();
        RecyclerView grid = find(picker.findViewById(R.id.view_pager), RecyclerView.class);
        grid.getChildAt(1).findViewById(R.id.root_view).performClick();
        grid.getChildAt(2).findViewById(R.id.root_view).performClick();
        picker.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();

        EditPhotoAndVideoActivity edit = next(picker, EditPhotoAndVideoActivity.class);
        assertEquals(2, MediaSingleInstance.INSTANCE.selectMediaList.size());
        edit.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();

        StudioPreviewActivity studio = next(edit, StudioPreviewActivity.class);
        PreviewPlayer player = studio.findViewById(R.id.ppl_view);
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 960);
        RecyclerView templates = studio.findViewById(R.id.rcv_template_list);
        // the built-in default and the server's template
        until(() -> {
            layout(studio);
            return templates.getChildCount() == 2;
        });
        assertNotNull(server.lastCall("newalbum/template/table"));
        templates.getChildAt(1).findViewById(R.id.riv_template_icon).performClick();
        // downloaded: neither the download icon nor the progress shows
        until(() -> {
            layout(studio);
            View row = templates.getChildAt(1);
            return row.findViewById(R.id.iv_download).getVisibility() != View.VISIBLE
                    && row.findViewById(R.id.pgb_download).getVisibility() != View.VISIBLE;
        });
        templates.getChildAt(1).findViewById(R.id.riv_template_icon).performClick();
        View switching = studio.findViewById(R.id.loading_box);
        until(() -> switching.getVisibility() == View.GONE);
        return studio;
    }

    /** Two camera photos, and the album route's picker showing them under their date. */
    static NewPhotoAndVideoSelectActivity pickerWithTwoPhotos() throws Exception {
        cameraPhoto("album1.jpg", 11);
        cameraPhoto("album2.jpg", 12);
        Activity home = home();
        UnifyJumpHandler.INS.jump(home, new JSONObject("{\"page\":\"album_make\",\"data\":{}}"), false);
        NewPhotoAndVideoSelectActivity picker = next(home, NewPhotoAndVideoSelectActivity.class);
        RecyclerView grid = find(picker.findViewById(R.id.view_pager), RecyclerView.class);
        // the date header and the two photos
        until(() -> {
            layout(picker);
            return grid.getChildCount() == 3;
        });
        return picker;
    }
}
