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
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.album_new.media.AlbumSessionManager;
import cn.galvivo.modules.album_new.model.bean.MediaSingleInstance;
import cn.galvivo.modules.album_new.ui.activity.EditPhotoAndVideoActivity;
import cn.galvivo.modules.album_new.ui.activity.MvMusicSelectActivity;
import cn.galvivo.modules.album_new.ui.activity.NewPhotoAndVideoSelectActivity;
import cn.galvivo.modules.album_new.ui.activity.StudioPreviewActivity;
import cn.galvivo.modules.album_new.ui.fragment.StudioMusicFragment;
import cn.galvivo.modules.album_new.ui.fragment.StudioSubTitleFragment;
import cn.galvivo.modules.album_new.ui.fragment.SubTitleColorFragment;
import cn.galvivo.modules.album_new.ui.fragment.SubTitleEffectFragment;
import cn.galvivo.modules.album_new.ui.fragment.SubTitleTypefaceFragment;
import cn.galvivo.renderer.PreviewPlayer;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.renderer.renderer.album.AlbumRenderContext;
import cn.galvivo.stub.renderer.RenderStandIn;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.PickMusicTest;
import cn.galvivo.ui.handler.UnifyJumpHandler;
import cn.galvivo.util.lyricsparser.LyricsParser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Making a photo album from the album route: two camera photos picked, the edit list,
 * then the studio downloads a template from the server and previews the album on it; the
 * subtitle's style panel and the MV music of the studio.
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

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // the 1080 x 1920 px that Screens.layout lays out
    public void theStylePanelStylesTheSubtitleUnderThePlayer() throws Exception {
        login("13900000321");
        catalogueEntry("subtitle_effects", "style_id", "s1", "newalbum/text/style/s1.json.gz", "{\"outline\":2}");
        catalogueEntry("subtitle_typefaces", "font_id", "f1", "newalbum/text/font/f1.json.gz", "{\"font\":\"kai\"}");
        JsonObject color = new JsonObject();
        color.addProperty("color_id", "c1");
        color.addProperty("color1", "#FF0000");
        color.addProperty("color2", "#FFFF00");
        color.add("json_data", JsonParser.parseString("{\"fill\":\"#FF0000\"}"));
        server.store().<JsonObject>list("subtitle_colors").add(color);
        StudioPreviewActivity studio = albumInStudio(server);
        AlbumRenderContext render = AlbumSessionManager.getInstance().getRenderContext();

        studio.findViewById(R.id.ll_index2).performClick();
        RecyclerView subtitle = panel(studio, StudioSubTitleFragment.class).findViewById(R.id.rcv_template_list);
        until(studio, () -> subtitle.getChildCount() == 2);
        subtitle.getChildAt(1).findViewById(R.id.rl_music_bg).performClick();
        layout(studio);
        assertTrue(studio.findViewById(R.id.rl_sub).isShown());
        assertTrue(studio.findViewById(R.id.ppl_view).isShown());
        assertTrue(studio.findViewById(R.id.ll_index_add).isShown());
        // the panels begin at or below the player's bottom, where its subtitle is
        int[] player = new int[2];
        int[] panels = new int[2];
        studio.findViewById(R.id.rl_player_container).getLocationInWindow(player);
        studio.findViewById(R.id.ll_studio_bottom).getLocationInWindow(panels);
        assertTrue(panels[1] >= player[1] + studio.findViewById(R.id.rl_player_container).getHeight());

        // the effects: the default and the server's; a font; a colour
        View effects = panel(studio, SubTitleEffectFragment.class);
        until(effects::isShown);
        until(() -> {
            layout(studio);
            GridView page = find(effects, GridView.class);
            return page != null && page.getChildCount() == 2;
        });
        downloadAndChoose(studio, () -> find(effects, GridView.class).getChildAt(1).findViewById(R.id.rl_select));
        until(() -> "{\"outline\":2}".equals(rendered(render, "textStyle")));

        studio.findViewById(R.id.ll_index1).performClick();
        View fonts = panel(studio, SubTitleTypefaceFragment.class);
        until(fonts::isShown);
        RecyclerView fontList = fonts.findViewById(R.id.rcv_template_list);
        until(studio, () -> fontList.getChildCount() == 1);
        downloadAndChoose(studio, () -> fontList.getChildAt(0).findViewById(R.id.rl_typeface_bg));
        until(() -> "{\"font\":\"kai\"}".equals(rendered(render, "textFont")));

        studio.findViewById(R.id.ll_index2).performClick();
        View colors = panel(studio, SubTitleColorFragment.class);
        until(colors::isShown);
        until(studio, () -> find(colors, GridView.class).getChildCount() == 1);
        // the colour shows whole in the panel beside the default one
        assertTrue(find(colors, GridView.class).getChildAt(0).getBottom() <= find(colors, GridView.class).getHeight());
        find(colors, GridView.class).getChildAt(0).findViewById(R.id.rl_bg).performClick();
        until(() -> "{\"fill\":\"#FF0000\"}".equals(rendered(render, "textColor")));

        // 完成 keeps all three for the album, and the studio's own bar comes back
        studio.findViewById(R.id.iv_confirm).performClick();
        until(() -> MediaSingleInstance.INSTANCE.textConfigJsonObject.has("color"));
        JSONObject text = MediaSingleInstance.INSTANCE.textConfigJsonObject;
        assertTrue(text.has("style") && text.has("font"));
        layout(studio);
        assertTrue(studio.findViewById(R.id.rl_main).isShown());
    }

    @Test
    public void anMvSongFromTheListAndOneFromASearchEachSetTheAlbumsMv() throws Exception {
        login("13900000322");
        server.store().files.put("audio/m1.mp3", new byte[]{1, 2, 3});
        server.store().files.put("audio/m2.mp3", new byte[]{4, 5, 6});
        PickMusicTest.music("m1", "春天", "Li", "audio/m1.mp3");
        PickMusicTest.music("m2", "夏天", "Wang", "audio/m2.mp3");
        StudioPreviewActivity studio = albumInStudio(server);

        MvMusicSelectActivity mv = openMv(studio);
        RecyclerView list = mv.findViewById(R.id.rcv_mv_list);
        // the search entry, then the songs
        until(mv, () -> list.getChildCount() == 3);
        add(mv, list.getChildAt(1), "春天");
        playsWithMv(studio, "春天");

        MvMusicSelectActivity again = openMv(studio);
        RecyclerView entries = again.findViewById(R.id.rcv_mv_list);
        until(again, () -> entries.getChildCount() == 3);
        entries.getChildAt(0).performClick();
        until(() -> again.findViewById(R.id.search_text) != null);
        EditText word = again.findViewById(R.id.search_text);
        word.setText("Wang");
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        word.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        RecyclerView found = again.findViewById(R.id.search_result_recycler);
        until(again, () -> found.getChildCount() == 1);
        add(again, found.getChildAt(0), "夏天");
        playsWithMv(studio, "夏天");
    }

    /** The MV tile of the studio's music panel. */
    private static MvMusicSelectActivity openMv(StudioPreviewActivity studio) {
        studio.findViewById(R.id.ll_index1).performClick();
        RecyclerView tiles = panel(studio, StudioMusicFragment.class).findViewById(R.id.rcv_template_list);
        until(studio, () -> tiles.getChildCount() == 3);
        tiles.getChildAt(2).findViewById(R.id.rl_music_bg).performClick();
        return next(studio, MvMusicSelectActivity.class);
    }

    /** Adds the song of the row (downloaded with its lyrics) and confirms it. */
    private static void add(MvMusicSelectActivity mv, View row, String name) {
        row.performClick();
        until(mv, () -> row.findViewById(R.id.iv_add_music).getVisibility() == View.VISIBLE);
        row.findViewById(R.id.iv_add_music).performClick();
        TextView chosen = mv.findViewById(R.id.tv_mv_name);
        until(() -> name.equals(chosen.getText().toString()));
        mv.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
    }

    /** The album's MV is the song, sung with its lyrics over the default MV style, and the studio plays on. */
    private static void playsWithMv(StudioPreviewActivity studio, String name) {
        AlbumRenderContext render = AlbumSessionManager.getInstance().getRenderContext();
        until(() -> studio.findViewById(R.id.loading_box).getVisibility() == View.GONE);
        assertTrue(MediaSingleInstance.INSTANCE.isMvMusic);
        assertEquals(name, MediaSingleInstance.INSTANCE.mvMusicBean.name);
        assertEquals("{\"type\":\"mv\",\"resource\":[]}", rendered(render, "mv"));
        File lyrics = new File(RenderStandIn.<JsonValue>config(render, "user").get("audios").get(0).get("lyrics_path").asString());
        assertEquals(name, new LyricsParser(lyrics).getLyricsInfo().getLyricsLineInfos().get(0).getLineLyrics());
        assertTrue(studio.findViewById(R.id.ppl_view).isShown());
    }

    /**
     * A style or font not on the phone yet: the first tap downloads it, the next chooses it. A
     * font's tile hides its download icon while the download runs too, and shows its progress.
     */
    private static void downloadAndChoose(StudioPreviewActivity studio, Supplier<View> tile) {
        tile.get().performClick();
        until(studio, () -> {
            View progress = tile.get().findViewById(R.id.pgb_download);
            return tile.get().findViewById(R.id.iv_download).getVisibility() == View.GONE
                    && (progress == null || progress.getVisibility() == View.GONE);
        });
        tile.get().performClick();
    }

    /** The config of that name the studio handed the renderer, as JSON text. */
    private static String rendered(AlbumRenderContext render, String name) {
        return JsonValue.toJsonString(RenderStandIn.config(render, name));
    }

    /** A subtitle style or font the server lists, with its config (gzipped) on the CDN. */
    private void catalogueEntry(String list, String idKey, String id, String path, String config) throws Exception {
        server.store().files.put(path, gzip(config));
        JsonObject entry = new JsonObject();
        entry.addProperty(idKey, id);
        entry.addProperty("cloud_code", id + "," + path.replace(".gz", ""));
        entry.addProperty("config_path", path);
        server.store().<JsonObject>list(list).add(entry);
    }

    /** The view of the studio's panel of this type. */
    private static View panel(StudioPreviewActivity studio, Class<? extends Fragment> type) {
        for (Fragment fragment : studio.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no panel " + type.getSimpleName());
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return gz.toByteArray();
    }

    /**
     * The way into the studio as the user takes it, up to a template downloaded, chosen and
     * previewed.
     */
    static StudioPreviewActivity albumInStudio(StubServer server) throws Exception {
        String config = "{\"template_id\":\"2001\",\"size\":{\"w\":720,\"h\":960},\"photo\":{\"duration\":3}}";
        server.store().files.put("newalbum/templates/2001/config.json.gz", gzip(config));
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
        until(studio, () -> templates.getChildCount() == 2);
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
        until(picker, () -> grid.getChildCount() == 3);
        return picker;
    }
}
