package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.route;
import static cn.galvivo.ui.activity.ActivitySupport.shows;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Rankings. The works ranking (route `slide_ranking`) lists the works by plays, most
 * first; the post ranking (route `post_ranking`) lists the post bars by points.
 */
@RunWith(StubServerRunner.class)
public class RankingTest {
    private final StubServer server = StubServer.get();

    @Test
    public void theWorksRankingListsTheMostPlayedFirst() throws Exception {
        JsonObject owner = server.store().newUser("Zhu", null);
        work(601, "少人看", 3, owner);
        work(602, "很多人看", 90, owner);

        SlidePopularActivity screen = route("{\"page\":\"slide_ranking\"}", SlidePopularActivity.class);
        until(() -> shows(screen, "很多人看") && shows(screen, "少人看"));
        assertEquals("day", server.lastCall("video/popular").param("sub_type"));
        assertEquals("很多人看", firstTitle(screen).getText().toString());
    }

    @Test
    public void thePostRankingListsThePostsWithMostPointsFirst() throws Exception {
        post(71, "小吧", 5);
        post(72, "大吧", 50);

        PostPopularActivity screen = route("{\"page\":\"post_ranking\"}", PostPopularActivity.class);
        until(() -> shows(screen, "大吧") && shows(screen, "小吧"));
        assertEquals("大吧", firstTitle(screen).getText().toString());
    }

    private void post(int id, String name, int points) {
        JsonObject post = new JsonObject();
        post.addProperty("id", id);
        post.addProperty("name", name);
        post.addProperty("point", points);
        server.store().<JsonObject>list("posts").add(post);
    }

    private static TextView firstTitle(Activity screen) {
        RecyclerView rows = ((cn.galvivo.ui.view.v4.XBaseView<?, ?>) screen.findViewById(R.id.x_base_view)).getRecyclerView();
        return rows.getChildAt(0).findViewById(R.id.title);
    }

    private void work(int id, String name, int plays, JsonObject owner) {
        JsonObject video = new JsonObject();
        video.addProperty("id", id);
        video.addProperty("name", name);
        video.addProperty("play_count", plays);
        video.add("user_id", owner.get("id"));
        server.store().<JsonObject>list("videos").add(video);
    }
}
