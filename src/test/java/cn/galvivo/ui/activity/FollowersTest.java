package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.id;
import static cn.galvivo.ui.activity.ActivitySupport.login;
import static cn.galvivo.ui.activity.ActivitySupport.route;
import static cn.galvivo.ui.activity.ActivitySupport.shows;
import static cn.galvivo.ui.activity.ActivitySupport.text;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static cn.galvivo.ui.activity.ActivitySupport.untilQueuedTasksRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import cn.galvivo.R;
import cn.galvivo.stub.server.Reply;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.view.v4.XBaseView;

import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * My followers (route `followers`): the list shows who follows me with their count, and
 * the row's button follows one back, which makes us friends.
 */
@RunWith(StubServerRunner.class)
public class FollowersTest {
    private final StubServer server = StubServer.get();

    @Test
    public void myFollowersAreListedAndOneIsFollowedBack() throws Exception {
        JsonObject fan = server.store().newUser("Fen", null);
        JsonObject me = login("13800008021");
        server.store().follows.put(id(fan) + ":" + id(me), true);

        FollowerActivity screen = route("{\"page\":\"followers\",\"data\":{\"id\":" + id(me) + ",\"name\":\"Me\"}}",
                FollowerActivity.class);
        until(() -> shows(screen, "Fen"));
        assertEquals("1" + screen.getString(R.string.ge_follower), text(screen, R.id.user_count));

        XBaseView<?, ?> list = screen.findViewById(R.id.user_list);
        ImageView button = list.getRecyclerView().getChildAt(1).findViewById(R.id.user_right_btn);
        assertEquals(R.drawable.follow, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        until(() -> server.store().follows.containsKey(id(me) + ":" + id(fan)));
        until(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.follow_each_other);
        assertTrue(server.lastCall("user/" + id(fan) + "/follow") != null);
    }

    @Test
    public void aFollowBackThatFailsCanBeTriedAgain() throws Exception {
        JsonObject fan = server.store().newUser("Fu", null);
        JsonObject me = login("13800008022");
        server.store().follows.put(id(fan) + ":" + id(me), true);
        AtomicInteger tries = new AtomicInteger();
        JsonObject friends = new JsonObject();
        friends.addProperty("follow_state", 2);
        server.route("POST", "user/{user_id}/follow",
                call -> tries.incrementAndGet() == 1 ? Reply.error(500, "busy") : friends);

        FollowerActivity screen = route("{\"page\":\"followers\",\"data\":{\"id\":" + id(me) + ",\"name\":\"Me\"}}",
                FollowerActivity.class);
        until(() -> shows(screen, "Fu"));
        XBaseView<?, ?> list = screen.findViewById(R.id.user_list);
        ImageView button = list.getRecyclerView().getChildAt(1).findViewById(R.id.user_right_btn);

        button.performClick();
        until(() -> tries.get() == 1);
        // the failed answer is handled (the serial executor runs the follow task first)
        untilQueuedTasksRun();
        assertEquals(R.drawable.follow, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        until(() -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.follow_each_other);
        assertEquals(2, tries.get());
    }
}
