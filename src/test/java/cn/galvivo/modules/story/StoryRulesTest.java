package cn.galvivo.modules.story;

import static cn.galvivo.modules.album_new.Screens.cameraPhoto;
import static cn.galvivo.modules.album_new.Screens.home;
import static cn.galvivo.modules.album_new.Screens.login;
import static cn.galvivo.modules.album_new.Screens.next;
import static cn.galvivo.modules.album_new.Screens.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.modules.story.model.bean.StoryDataPool;
import cn.galvivo.modules.story.model.bean.StoryItem;
import cn.galvivo.modules.story.model.bean.StoryMusic;
import cn.galvivo.modules.story.model.bean.StoryVideo;
import cn.galvivo.modules.story.request.StoryRequests;
import cn.galvivo.modules.story.ui.activity.StoryEditActivity;
import cn.galvivo.modules.story.ui.activity.StoryPhotoPreviewActivity;
import cn.galvivo.modules.story.ui.activity.StoryVideoShareActivity;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivityNew;
import cn.galvivo.renderer.library.json.JsonValue;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * What making a story rests on: a story the cloud won't render is rendered on the phone and its
 * video uploaded; shooting the same story (拍同款) takes its rows from the saved conf and, when
 * the story is locked, needs every row filled; a photo left while it is turned closes quietly.
 */
@RunWith(StubServerRunner.class)
public class StoryRulesTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aStoryTheCloudRefusesIsRenderedOnThePhone() throws Exception {
        server.store().config.addProperty("cloud_render", false);
        login("13900000341");
        StoryVideoShareActivity share = MakeStoryTest.storyToShare(server);
        assertNull(server.lastCall("v1/story/cloud/source/upload"));

        MakeStoryTest.publish(share, "本地生成");
        JsonObject video = server.store().<JsonObject>list("videos").get(0);
        String mp4 = video.get("mp4_path").getAsString();
        assertArrayEquals(Files.readAllBytes(new File(AppConfig.rootDir + mp4).toPath()), server.store().files.get(mp4));
    }

    @Test
    public void aClipInTheStoryIsRenderedFromItsVideoFile() {
        StoryItem clip = new StoryItem();
        clip.type = "videotype";
        clip.duration = 5;
        clip.storyVideo = new StoryVideo();
        clip.storyVideo.localPath = AppConfig.rootDir + "story/clip.mp4";
        StoryDataPool.INSTANCE.storyItems = new ArrayList<>();
        StoryDataPool.INSTANCE.storyItems.add(clip);
        StoryDataPool.INSTANCE.storyMusic = new StoryMusic();

        JsonValue render = StoryRequests.buildRenderJson();
        StoryDataPool.INSTANCE.clear();
        assertEquals(clip.storyVideo.localPath, render.get("segments").get(0).get("path").asString());
        assertEquals(1, render.get("audios").size());
    }

    @Test
    public void shootingTheSameLockedStoryNeedsEveryRowFilled() throws Exception {
        JsonObject author = login("13900000342");
        JsonArray photos = new JsonArray();
        for (String text : new String[]{"出发", "山顶", "回家"}) {
            JsonObject photo = new JsonObject();
            photo.addProperty("type", "photo");
            photo.addProperty("text", text);
            photo.addProperty("duration", 3);
            photos.add(photo);
        }
        JsonObject conf = new JsonObject();
        conf.add("photos", photos);
        conf.addProperty("photo_edit_disable", true);
        JsonObject storyConf = new JsonObject();
        storyConf.addProperty("story_id", 12);
        storyConf.addProperty("story_name", "#爬山#");
        storyConf.add("conf", conf);
        JsonObject video = new JsonObject();
        int id = server.store().newId();
        video.addProperty("id", id);
        video.add("user_id", author.get("id"));
        video.addProperty("name", "#爬山#周末");
        video.addProperty("race", "story");
        video.add("story_conf", storyConf);
        server.store().<JsonObject>list("videos").add(video);
        login("13900000343");

        Activity feed = home();
        UnifyJumpHandler.INS.jump(feed, new JSONObject("{\"page\":\"video\",\"data\":{\"id\":" + id + ",\"race\":\"story\"}}"), false);
        VideoDetailActivityNew page = next(feed, VideoDetailActivityNew.class);
        // the page shows the work's topic once its detail has loaded
        until(() -> "爬山".equals(((TextView) page.findViewById(R.id.tv_topic)).getText().toString()));
        page.findViewById(R.id.img_shoot).performClick();
        StoryEditActivity edit = next(page, StoryEditActivity.class);
        RecyclerView rows = edit.findViewById(R.id.recycler_view);
        // the conf's three rows (and the footer row, its view hidden for a locked story), with their texts
        until(edit, () -> rows.getChildCount() == 4);
        assertEquals("山顶", ((EditText) rows.getChildAt(1).findViewById(R.id.text)).getText().toString());
        assertEquals(View.GONE, ((ViewGroup) rows.getChildAt(3)).getChildAt(0).getVisibility());

        edit.findViewById(R.id.tv_next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("有未添加素材的空条目，请添加素材", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void aPhotoLeftWhileItIsTurnedClosesQuietly() throws Exception {
        File photo = cameraPhoto("turned.jpg", 5);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoryPhotoPreviewActivity.class)
                .putExtra("photoPath", photo.getPath());
        Robolectric.buildActivity(StoryPhotoPreviewActivity.class, intent).setup().pause().stop().destroy();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        // the turned photo comes back to the main thread after the screen is gone
        long end = System.currentTimeMillis() + 10000;
        while (looper.isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
        looper.idle();
    }
}
