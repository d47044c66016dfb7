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

import android.view.View;

import cn.galvivo.R;
import cn.galvivo.stub.server.Reply;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.fragment.NewUserDetailBigFragment;
import cn.galvivo.util.MyPreference;

import com.google.gson.JsonObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * A user's profile, opened through the route `user`: it shows the user, records the
 * visit and follows the user from the bottom bar; in large-font mode it takes the large layout.
 */
@RunWith(StubServerRunner.class)
public class UserProfileTest {
    private final StubServer server = StubServer.get();

    @Test
    public void theProfileShowsTheUserAndFollowsFromTheBottomBar() throws Exception {
        JsonObject other = server.store().newUser("Lan", null);
        login("13800008001");
        NewUserDetailFontActivity screen = route("{\"page\":\"user\",\"data\":{\"id\":" + id(other) + "}}",
                NewUserDetailFontActivity.class);

        until(() -> "Lan".equals(text(screen, R.id.tv_user_name)));
        until(() -> server.lastCall("v1/user/" + id(other) + "/visit_by") != null);
        View follow = screen.findViewById(R.id.bottom_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());

        follow.performClick();
        until(() -> follow.getVisibility() == View.GONE);
        assertTrue(server.store().follows.containsKey(id(server.store().userByPhone("13800008001")) + ":" + id(other)));
    }

    @Test
    public void aFollowThatFailsCanBeTriedAgain() throws Exception {
        JsonObject other = server.store().newUser("Mu", null);
        login("13800008003");
        AtomicInteger tries = new AtomicInteger();
        JsonObject followed = new JsonObject();
        followed.addProperty("follow_state", 1);
        server.route("POST", "user/{user_id}/follow",
                call -> tries.incrementAndGet() == 1 ? Reply.error(500, "busy") : followed);
        NewUserDetailFontActivity screen = route("{\"page\":\"user\",\"data\":{\"id\":" + id(other) + "}}",
                NewUserDetailFontActivity.class);
        until(() -> "Mu".equals(text(screen, R.id.tv_user_name)));
        View follow = screen.findViewById(R.id.bottom_follow);

        follow.performClick();
        until(() -> tries.get() == 1);
        // the failed answer is handled (the serial executor runs the follow task first)
        untilQueuedTasksRun();
        assertEquals(View.VISIBLE, follow.getVisibility());

        follow.performClick();
        until(() -> follow.getVisibility() == View.GONE);
        assertEquals(2, tries.get());
    }

    @Test
    public void inLargeFontModeTheProfileTakesTheLargeLayout() throws Exception {
        JsonObject other = server.store().newUser("Da", null);
        login("13800008002");
        MyPreference.INSTANCE.setFontMode(1);
        try {
            NewUserDetailFontActivity screen = route("{\"page\":\"user\",\"data\":{\"id\":" + id(other) + "}}",
                    NewUserDetailFontActivity.class);
            until(() -> shows(screen, "Da"));
            assertTrue(screen.getSupportFragmentManager().getFragments().get(0) instanceof NewUserDetailBigFragment);
        } finally {
            MyPreference.INSTANCE.setFontMode(0);
        }
    }

    @Test
    public void aGiftTappedBeforeTheUserHasArrivedDoesNotCrashTheProfile() throws Exception {
        JsonObject other = server.store().newUser("Mei", null);
        login("13800008003");
        CountDownLatch tapped = new CountDownLatch(1);
        server.route("GET", "user/{user_id}/info", call -> {
            tapped.await(5, TimeUnit.SECONDS);
            return Reply.error(500, "busy");
        });
        NewUserDetailFontActivity screen = route("{\"page\":\"user\",\"data\":{\"id\":" + id(other) + "}}",
                NewUserDetailFontActivity.class);

        screen.findViewById(R.id.bottom_send_gift).performClick();
        tapped.countDown();
        until(screen::isFinishing);
    }
}
