package cn.galvivo.ui.activity;

import static cn.galvivo.ui.activity.ActivitySupport.login;
import static cn.galvivo.ui.activity.ActivitySupport.next;
import static cn.galvivo.ui.activity.ActivitySupport.route;
import static cn.galvivo.ui.activity.ActivitySupport.shows;
import static cn.galvivo.ui.activity.ActivitySupport.text;
import static cn.galvivo.ui.activity.ActivitySupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvivo.R;
import cn.galvivo.bean.PopStringItem;
import cn.galvivo.ormlite.model.User;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * A post bar (route `post`) shows the works sent to it, and joining it makes the user a
 * member, who may then send works; where the admins approve members, joining is an application,
 * which the post bar's creator approves from the post's menu, and the applicant is then a member.
 */
@RunWith(StubServerRunner.class)
public class PostBarTest {
    private final StubServer server = StubServer.get();

    @Test
    public void thePostShowsItsWorksAndJoiningMakesAMember() throws Exception {
        JsonObject me = login("13800008081");
        JsonObject owner = server.store().newUser("Zhu", null);
        JsonObject post = new JsonObject();
        post.addProperty("id", 88);
        post.addProperty("name", "摄影吧");
        post.addProperty("kind", "video_upload");
        post.addProperty("accessible_by_all", 1);
        server.store().<JsonObject>list("posts").add(post);
        JsonObject video = new JsonObject();
        video.addProperty("id", 701);
        video.addProperty("name", "海边");
        video.add("user_id", owner.get("id"));
        server.store().<JsonObject>list("videos").add(video);
        JsonObject sent = new JsonObject();
        sent.addProperty("item_id", 1);
        sent.addProperty("post_id", "88");
        sent.addProperty("video_id", 701);
        sent.add("user_id", owner.get("id"));
        server.store().<JsonObject>list("post_videos").add(sent);

        PostActivity screen = route("{\"page\":\"post\",\"data\":{\"id\":88}}", PostActivity.class);
        until(() -> shows(screen, "海边"));
        assertEquals("摄影吧", text(screen, R.id.post_name));
        assertEquals(screen.getString(R.string.join), text(screen, R.id.send_work));

        screen.findViewById(R.id.send_work_box).performClick();
        until(() -> text(screen, R.id.send_work).equals(screen.getString(R.string.send_work)));
        assertEquals(me.get("id"), server.store().<JsonObject>list("post_followers").get(0).get("user_id"));
    }

    @Test
    public void aPostThatNeedsApprovalTakesAnApplicationInstead() throws Exception {
        JsonObject me = login("13800008082");
        JsonObject post = new JsonObject();
        post.addProperty("id", 87);
        post.addProperty("name", "审核吧");
        post.addProperty("kind", "video_upload");
        post.addProperty("accessible_by_all", 1);
        post.addProperty("admin_approve", 1);
        server.store().<JsonObject>list("posts").add(post);

        PostActivity screen = route("{\"page\":\"post\",\"data\":{\"id\":87}}", PostActivity.class);
        until(() -> text(screen, R.id.post_name).equals("审核吧"));
        assertEquals(screen.getString(R.string.apply_join), text(screen, R.id.send_work));
        screen.findViewById(R.id.send_work_box).performClick();
        ApplyJoinPostActivity apply = next(screen, ApplyJoinPostActivity.class);
        ((EditText) apply.findViewById(R.id.edit_reason)).setText("我爱拍照");
        apply.findViewById(R.id.topBarRightBtn).performClick();

        until(apply::isFinishing);
        JsonObject sent = server.store().<JsonObject>list("post_applies").get(0);
        assertEquals("我爱拍照", sent.get("info").getAsString());
        assertEquals(me.get("id"), sent.get("user_id"));
        assertTrue(server.store().<JsonObject>list("post_followers").isEmpty());
    }

    @Test
    public void theCreatorApprovesAJoinApplicationAndSeesTheNewMember() throws Exception {
        JsonObject me = login("13800008083");
        JsonObject applicant = server.store().newUser("Lin", null);
        JsonObject post = new JsonObject();
        post.addProperty("id", 86);
        post.addProperty("name", "审核吧");
        post.addProperty("kind", "video_upload");
        post.addProperty("admin_approve", 1);
        post.addProperty("created_at", "2024-05-01 10:00:00");
        JsonObject creator = new JsonObject();
        creator.add("id", me.get("id"));
        post.add("user", creator);
        server.store().<JsonObject>list("posts").add(post);
        JsonObject apply = new JsonObject();
        apply.addProperty("post_id", "86");
        apply.add("user_id", applicant.get("id"));
        apply.addProperty("info", "我爱拍照");
        server.store().<JsonObject>list("post_applies").add(apply);

        PostActivity screen = route("{\"page\":\"post\",\"data\":{\"id\":86}}", PostActivity.class);
        until(() -> text(screen, R.id.post_name).equals("审核吧"));
        screen.findViewById(R.id.setting).performClick();
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list);
        ListAdapter items = menu.getAdapter();
        int applies = -1;
        for (int i = 0; i < items.getCount(); i++) {
            if ("apply".equals(((PopStringItem) items.getItem(i)).getId())) applies = i;
        }
        // the waiting application is flagged on the menu's entry
        assertEquals(View.VISIBLE, items.getView(applies, null, menu).findViewById(R.id.new_message).getVisibility());
        menu.performItemClick(null, applies, applies);

        PostApplyActivity requests = next(screen, PostApplyActivity.class);
        until(() -> shows(requests, screen.getString(R.string.join_apply_message)));
        click(requests.getWindow().getDecorView(), screen.getString(R.string.join_apply_message));
        until(() -> shows(requests, "我爱拍照"));
        assertTrue(shows(requests, "Lin"));
        requests.findViewById(R.id.agree).performClick();
        until(() -> requests.findViewById(R.id.apply_result).getVisibility() == View.VISIBLE);
        assertEquals(applicant.get("id"), server.store().<JsonObject>list("post_followers").get(0).get("user_id"));

        // the post's card shows its members
        screen.findViewById(R.id.post_card).performClick();
        PostCardActivity card = next(screen, PostCardActivity.class);
        GridView members = card.findViewById(R.id.post_member_grid_view);
        until(() -> members.getCount() == 1);
        assertEquals("Lin", ((User) members.getAdapter().getItem(0)).getName());
        // and its members list, the creator first, then the new member
        card.findViewById(R.id.all_members).performClick();
        PostUserListActivity list = next(card, PostUserListActivity.class);
        until(() -> shows(list, "Lin"));
    }

    /** Clicks the row that holds the text (the tab whose title it is). */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return ((View) view.getParent()).performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
