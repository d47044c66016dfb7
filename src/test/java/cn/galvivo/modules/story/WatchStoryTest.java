package cn.galvivo.modules.story;

import static cn.galvivo.modules.album_new.Screens.home;
import static cn.galvivo.modules.album_new.Screens.login;
import static cn.galvivo.modules.album_new.Screens.next;
import static cn.galvivo.modules.album_new.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.modules.story.ui.activity.VideoDetailActivityNew;
import cn.galvivo.stub.server.Call;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 19: a story video opened from the feed (a "video" route of race "story") plays on the story
 * page with its topic and description; the viewer likes it.
 */
@RunWith(StubServerRunner.class)
public class WatchStoryTest {
    private final StubServer server = StubServer.get();

    @Test
    public void aStoryFromTheFeedShowsItsTopicAndTakesALike() throws Exception {
        JsonObject author = login("13900000190");
        JsonObject video = new JsonObject();
        int id = server.store().newId();
        video.addProperty("id", id);
        video.add("user_id", author.get("id"));
        video.addProperty("name", "#春天#花开了");
        video.addProperty("race", "story");
        video.addProperty("mp4_url", server.baseUrl() + "cdn/story/" + id + ".mp4");
        video.addProperty("like_count", 0);
        server.store().files.put("story/" + id + ".mp4", new byte[]{0, 0, 0, 24});
        server.store().<JsonObject>list("videos").add(video);
        login("13900000191");

        Activity feed = home();
        UnifyJumpHandler.INS.jump(feed, new JSONObject("{\"page\":\"video\",\"data\":{\"id\":" + id
                + ",\"race\":\"story\",\"place\":\"feed\"}}"), false);
        VideoDetailActivityNew page = next(feed, VideoDetailActivityNew.class);
        TextView topic = page.findViewById(R.id.tv_topic);
        until(() -> "春天".equals(topic.getText().toString()));
        assertEquals("花开了", ((TextView) page.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals(author.get("name").getAsString(), ((TextView) page.findViewById(R.id.user_name)).getText().toString());
        assertNotNull(server.lastCall("video/" + id + "/detail"));

        page.findViewById(R.id.like_box).performClick();
        assertEquals("1", ((TextView) page.findViewById(R.id.tv_like_count)).getText().toString());
        until(() -> server.lastCall("video/" + id + "/like") != null);
        Call like = server.lastCall("video/" + id + "/like");
        assertEquals("1", like.param("liked"));
        assertEquals(1, video.get("like_count").getAsInt());
    }
}
