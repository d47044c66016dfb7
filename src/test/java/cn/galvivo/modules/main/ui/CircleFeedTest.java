package cn.galvivo.modules.main.ui;

import static cn.galvivo.modules.main.ui.MainUiSupport.await;
import static cn.galvivo.modules.main.ui.MainUiSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.main.ui.activity.MainActivity;
import cn.galvivo.modules.main.ui.fragment.Quan2Fragment;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.handler.UnifyJumpHandler;

import com.andview.refreshview.recyclerview.BaseRecyclerAdapter;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The home_index route opens the friends' circle tab, whose first load shows the published works;
 * a logged-in user gets the feed without the guest's header.
 */
@RunWith(StubServerRunner.class)
public class CircleFeedTest {
    private final StubServer server = StubServer.get();

    @Test
    public void theCircleTabLoadsThePublishedWorks() throws Exception {
        JsonObject author = server.store().newUser("阿花", null);
        JsonObject video = new JsonObject();
        video.addProperty("id", server.store().newId());
        video.add("user_id", author.get("id"));
        video.addProperty("name", "春天的相册");
        server.store().<JsonObject>list("videos").add(video);

        ActManager.setFromStart(true);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"home_index\",\"data\":{\"index\":3}}"), false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();

        await("circle feed asked", () -> server.lastCall("v2/quan/guest_feed") != null);
        assertEquals("20", server.lastCall("v2/quan/guest_feed").param("length"));
        await("circle feed shown", () -> texts(main.getWindow().getDecorView()).contains("春天的相册"));
    }

    @Test
    public void aLoggedInUserSeesTheCircleFeedWithoutTheGuestHeader() throws Exception {
        JsonObject author = server.store().newUser("阿花", null);
        JsonObject video = new JsonObject();
        video.addProperty("id", server.store().newId());
        video.add("user_id", author.get("id"));
        video.addProperty("name", "夏天的相册");
        server.store().<JsonObject>list("videos").add(video);
        MainUiSupport.login("13800009051");

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UnifyJumpHandler.INS.jump(from, new JSONObject("{\"page\":\"home_index\",\"data\":{\"index\":3}}"), false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();

        await("circle feed asked", () -> server.lastCall("v2/quan/guest_feed") != null);
        await("circle feed shown", () -> texts(main.getWindow().getDecorView()).contains("夏天的相册"));
        // the guest's header (banner and city friends) is not there for a logged-in user
        Quan2Fragment circle = circle(main.getSupportFragmentManager());
        RecyclerView list = circle.getView().findViewById(R.id.recycler_view);
        assertEquals(0, ((BaseRecyclerAdapter<?>) list.getAdapter()).getStart());
        assertNull(circle.getView().findViewById(R.id.banner));
    }

    private static Quan2Fragment circle(FragmentManager fragments) {
        for (Fragment fragment : fragments.getFragments()) {
            if (fragment instanceof Quan2Fragment) return (Quan2Fragment) fragment;
            Quan2Fragment inner = fragment.isAdded() ? circle(fragment.getChildFragmentManager()) : null;
            if (inner != null) return inner;
        }
        return null;
    }
}
