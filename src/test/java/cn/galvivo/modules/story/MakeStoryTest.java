package cn.galvivo.modules.story;

import static cn.galvivo.modules.album_new.Screens.cameraPhoto;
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.story.model.bean.StoryDataPool;
import cn.galvivo.modules.story.ui.activity.SelectPhotoOrVideoActivity;
import cn.galvivo.modules.story.ui.activity.StoryEditActivity;
import cn.galvivo.modules.story.ui.activity.StoryIndexActivity;
import cn.galvivo.modules.story.ui.activity.StoryPreviewActivity;
import cn.galvivo.modules.story.ui.activity.StoryTopicListActivity;
import cn.galvivo.modules.story.ui.activity.StoryVideoShareActivity;
import cn.galvivo.modules.story.ui.views.StoryPreviewPlayerView;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Making a story from the story route: shoot from scratch, three camera photos picked,
 * the preview plays them, and the share screen renders the story in the cloud and publishes it.
 */
@RunWith(StubServerRunner.class)
public class MakeStoryTest {
    private final StubServer server = StubServer.get();

    @Test
    public void threePickedPhotosBecomeAPublishedStory() throws Exception {
        login("13900000340");
        StoryVideoShareActivity share = storyToShare(server);
        // the photos went up for the cloud render, which the app waited for
        JsonObject render = server.lastCall("v1/story/cloud/source/upload").jsonObject();
        assertEquals(3, render.getAsJsonObject("user_data").getAsJsonArray("segments").size());
        for (JsonElement segment : render.getAsJsonObject("user_data").getAsJsonArray("segments")) {
            assertTrue(server.store().files.containsKey(segment.getAsJsonObject().get("path").getAsString()));
        }

        publish(share, "油菜花开");
        JsonObject video = server.store().<JsonObject>list("videos").get(0);
        assertEquals("#春游#油菜花开", video.get("name").getAsString());
        assertEquals("story", video.get("race").getAsString());
        // three photos of 3 s each
        assertEquals(9, video.get("duration").getAsInt());
        assertTrue(server.store().files.containsKey(video.get("logo_path").getAsString()));
        assertEquals(12, video.getAsJsonObject("story_conf").get("story_id").getAsInt());
    }

    /** Types the description and shares to 彩友圈 (the in-app circle); waits for the share. */
    static void publish(StoryVideoShareActivity share, String text) {
        ((EditText) share.findViewById(R.id.edit_content)).setText(text);
        RecyclerView channels = share.findViewById(R.id.share_recycler);
        until(() -> {
            layout(share);
            return channels.getChildCount() == 8;
        });
        channels.getChildAt(5).performClick();
        until(() -> !StubServer.get().store().<JsonObject>list("shares").isEmpty());
    }

    /**
     * The way to the share screen as the user takes it: the story route, shoot from scratch,
     * three camera photos, the preview with a topic, upload; returns once the story is rendered.
     */
    static StoryVideoShareActivity storyToShare(StubServer server) throws Exception {
        for (int i = 1; i <= 3; i++) cameraPhoto("story" + i + ".jpg", i);

        Activity home = home();
        UnifyJumpHandler.INS.jump(home, new JSONObject("{\"page\":\"story\",\"data\":{}}"), false);
        StoryIndexActivity index = next(home, StoryIndexActivity.class);
        index.findViewById(R.id.img_shoot).performClick();

        StoryEditActivity edit = next(index, StoryEditActivity.class);
        View selectBox = edit.findViewById(R.id.select_box);
        until(() -> selectBox.getVisibility() == View.VISIBLE);
        assertNotNull(server.lastCall("story/create/baseconf"));
        selectBox.findViewById(R.id.image_box).performClick();

        SelectPhotoOrVideoActivity picker = next(edit, SelectPhotoOrVideoActivity.class);
        until(() -> {
            layout(picker);
            RecyclerView grid = picker.findViewById(R.id.recycler_view);
            return grid != null && grid.getChildCount() == 3;
        });
        // the photos of today, in their date group
        RecyclerView grid = picker.findViewById(R.id.recycler_view);
        for (int i = 0; i < 3; i++) grid.getChildAt(i).findViewById(R.id.root_view).performClick();
        picker.findViewById(R.id.tv_confirm).performClick();
        assertTrue(picker.isFinishing());

        RecyclerView rows = edit.findViewById(R.id.recycler_view);
        until(() -> rows.getAdapter().getItemCount() == 4);
        assertTrue(edit.findViewById(R.id.tv_next).isEnabled());
        edit.findViewById(R.id.tv_next).performClick();

        StoryPreviewActivity preview = next(edit, StoryPreviewActivity.class);
        assertEquals(3, StoryDataPool.INSTANCE.storyItems.size());
        // the display hands the preview its surface: the three photos play, 3 s each at 20 fps
        StoryPreviewPlayerView player = preview.findViewById(R.id.template_vieo_player);
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        until(() -> player.getFrameCount() == 180);

        JsonObject topic = new JsonObject();
        topic.addProperty("title", "春游");
        topic.addProperty("story_id", "12");
        server.store().<JsonObject>list("story_topics").add(topic);
        preview.findViewById(R.id.tv_topic).performClick();
        StoryTopicListActivity topics = next(preview, StoryTopicListActivity.class);
        until(() -> {
            layout(topics);
            return topics.findViewById(R.id.tv_title) != null
                    && "春游".equals(((TextView) topics.findViewById(R.id.tv_title)).getText().toString());
        });
        ((View) topics.findViewById(R.id.tv_title).getParent()).performClick();
        assertEquals("#春游#", ((TextView) preview.findViewById(R.id.tv_topic)).getText().toString());
        assertEquals(12, StoryDataPool.INSTANCE.story_id);

        preview.findViewById(R.id.tv_upload).performClick();
        StoryVideoShareActivity share = next(preview, StoryVideoShareActivity.class);
        until(() -> share.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return share;
    }
}
