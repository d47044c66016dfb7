package cn.galvivo.modules.video_drama;

import static cn.galvivo.modules.album_new.Screens.home;
import static cn.galvivo.modules.album_new.Screens.layout;
import static cn.galvivo.modules.album_new.Screens.login;
import static cn.galvivo.modules.album_new.Screens.next;
import static cn.galvivo.modules.album_new.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.main.ui.activity.LyricVideoShareActivity;
import cn.galvivo.modules.video_drama.model.DramaVideoData;
import cn.galvivo.modules.video_drama.ui.activity.DramaRecordActivity;
import cn.galvivo.modules.video_drama.ui.activity.DramaVideoEnterActivity;
import cn.galvivo.modules.video_drama.ui.activity.DramaVideoRepleaseActivity;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * A drama template from the model_opera route: its music, lyrics and effect come from the
 * CDN, the works made on it are listed, the record screen scrolls its lyrics, and the take is
 * published and shared to the in-app circle.
 */
@RunWith(StubServerRunner.class)
public class DramaVideoTest {
    private final StubServer server = StubServer.get();

    @Test
    public void recordsOnATemplateAndPublishesTheTake() throws Exception {
        JsonObject singer = login("13900000351");
        JsonObject earlier = new JsonObject();
        earlier.addProperty("id", server.store().newId());
        earlier.add("user_id", singer.get("id"));
        earlier.addProperty("race", "mod_opera");
        earlier.addProperty("name", "#苏三起解#第一次唱");
        earlier.addProperty("play_count", 9);
        server.store().<JsonObject>list("videos").add(earlier);
        server.store().files.put("drama/sanqi.m4a", new byte[]{0, 0, 0, 32});
        server.store().files.put("drama/sanqi.lrc", "[00:01.00]苏三离了洪洞县\n[00:04.50]将身来在大街前\n".getBytes(StandardCharsets.UTF_8));
        server.store().files.put("drama/sanqi.bundle", new byte[]{1, 2, 3});
        JsonObject template = new JsonObject();
        template.addProperty("id", "1");
        template.addProperty("cat_id", "10000");
        template.addProperty("name", "苏三起解");
        template.addProperty("keywords", "#苏三起解#");
        template.addProperty("model_name", "sanqi");
        template.addProperty("music_path", "drama/sanqi.m4a");
        template.addProperty("lyric_path", "drama/sanqi.lrc");
        template.addProperty("bundle_path", "drama/sanqi.bundle");
        server.store().<JsonObject>list("drama_templates").add(template);
        JsonObject me = login("13900000350");

        Activity home = home();
        UnifyJumpHandler.INS.jump(home, new JSONObject("{\"page\":\"model_opera\",\"data\":{\"cat_id\":\"10000\"}}"), false);
        DramaVideoEnterActivity enter = next(home, DramaVideoEnterActivity.class);
        View downloading = enter.findViewById(R.id.rl_font);
        TextView music = enter.findViewById(R.id.tv_music_name);
        // the panel shows once the templates' answer has named the music, and hides when its files are in
        until(() -> "苏三起解".equals(music.getText().toString()) && downloading.getVisibility() == View.GONE);
        assertTrue(new File(AppConfig.rootDir + "drama/sanqi.bundle").exists());
        // the hot page lists the work sung on this template before
        until(() -> {
            layout(enter);
            TextView work = enter.findViewById(R.id.tv_name);
            return work != null && "#苏三起解#第一次唱".equals(work.getText().toString());
        });

        enter.findViewById(R.id.iv_enter).performClick();
        DramaRecordActivity record = next(enter, DramaRecordActivity.class);
        LinearLayout lyrics = record.findViewById(R.id.ll_lrc);
        // both lines, then the blank line that lets the last one scroll up
        assertEquals(3, lyrics.getChildCount());
        assertEquals("将身来在大街前", ((TextView) lyrics.getChildAt(1)).getText().toString());
        assertEquals(4500, (long) DramaVideoData.INSTANCE.lrcInfoList.get(1).time);

        // Camera and encoder are devices: the take the preview screen hands on is published.
        File take = new File(AppConfig.rootDir + "videos/take.mp4");
        take.getParentFile().mkdirs();
        Files.write(take.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        File cover = new File(AppConfig.rootDir + "images/take.jpg");
        cover.getParentFile().mkdirs();
        Files.write(cover.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8});
        DramaVideoData.INSTANCE.targetVideoPath = take.getPath();
        DramaVideoData.INSTANCE.videoLogoPath = cover.getPath();
        DramaVideoData.INSTANCE.videoName = DramaVideoData.INSTANCE.keyWords + "我也来一段";
        DramaVideoData.INSTANCE.videoDuration = 12;
        DramaVideoRepleaseActivity release = Robolectric.buildActivity(DramaVideoRepleaseActivity.class).setup().get();
        next(release, LyricVideoShareActivity.class);
        assertTrue(record.isFinishing());

        JsonObject work = server.store().<JsonObject>list("videos").get(1);
        assertEquals("#苏三起解#我也来一段", work.get("name").getAsString());
        assertEquals(me.get("id"), work.get("user_id"));
        assertEquals("mod_opera", work.get("race").getAsString());
        assertTrue(server.store().files.containsKey(work.get("mp4_path").getAsString()));
        JsonObject share = server.store().<JsonObject>list("shares").get(0);
        assertEquals("15", share.get("channel").getAsString());
        assertEquals(work.get("id"), share.get("id"));
    }
}
