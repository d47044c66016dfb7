package cn.galvivo.modules.group;

import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.settle;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;


import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.group.activity.GroupCardActivity;
import cn.galvivo.modules.group.activity.GroupSearchActivity;
import cn.galvivo.modules.im.ImSupport;
import cn.galvivo.modules.im.ui.activity.ChatDetailActivity;
import cn.galvivo.modules.main.ui.activity.JoinGroupActivity;
import cn.galvivo.stub.server.GroupAndTopicRoutes;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;

import com.google.gson.JsonObject;
import com.tencent.ImCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Finding a group by name (GroupSearchActivity), its card (the "group_card" route),
 * applying to join (JoinGroupActivity), the host agreeing, and the card then opening the group
 * chat.
 */
@RunWith(StubServerRunner.class)
public class GroupJoinTest {
    private final StubServer server = StubServer.get();

    @Before
    public void setUp() {
        ImCloud.reset();
        ActManager.setFromStart(true);
    }

    @After
    public void tearDown() {
        ImSupport.closeAll();
    }

    @Test
    public void aGroupFoundByNameIsJoinedOnceTheHostAgrees() {
        JsonObject me = login("13900001351");
        ImSupport.Peer host = new ImSupport.Peer("群主");
        JsonObject group = GroupAndTopicRoutes.newGroup(server.store(), host.id(), "风光摄影", "photos/f.jpg", "", "拍山拍水");
        String groupId = group.get("id").getAsString();

        GroupSearchActivity.start(ImSupport.host(), false);
        GroupSearchActivity search = openStarted(GroupSearchActivity.class).get();
        TextView input = search.findViewById(R.id.search_text);
        input.setText("风光");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        RecyclerView results = search.findViewById(R.id.search_result_recycler);
        until(() -> results.getAdapter().getItemCount() == 1);
        assertEquals("风光", server.lastCall("v1/group_search_list").param("search_text"));
        ImSupport.row(results, 0).itemView.performClick();
        GroupCardActivity card = openStarted(GroupCardActivity.class).get();
        until(() -> "申请加入".equals(((TextView) card.findViewById(R.id.tv_option)).getText().toString()));
        assertEquals("风光摄影", ((TextView) card.findViewById(R.id.tv_group_name)).getText().toString());

        card.findViewById(R.id.tv_option).performClick();
        JoinGroupActivity join = openStarted(JoinGroupActivity.class).get();
        ((TextView) join.findViewById(R.id.et_input_group_desc)).setText("我也爱拍风景");
        join.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        until(join::isFinishing);
        assertEquals("我也爱拍风景", server.lastCall("v1/group/apply/" + groupId).param("info"));

        JsonObject agreed = ImSupport.apiAs(host.user, "GET",
                "v1/group/apply_deal/" + groupId + "/" + me.get("id").getAsString() + "?kind=agree", null);
        assertEquals(200, agreed.get("state").getAsInt());
        GroupCardActivity.start(ImSupport.host(), groupId, false);
        GroupCardActivity again = openStarted(GroupCardActivity.class).get();
        until(() -> "进入群聊".equals(((TextView) again.findViewById(R.id.tv_option)).getText().toString()));
        again.findViewById(R.id.tv_option).performClick();
        until(ImSupport::startedAny);
        ChatDetailActivity chat = openStarted(ChatDetailActivity.class).get();
        settle();
        ((TextView) chat.findViewById(R.id.input)).setText("我来啦");
        chat.findViewById(R.id.btn_send).performClick();
        until(() -> ImSupport.texts(host.received).contains("我来啦"));
        assertTrue(host.received.stream().anyMatch(m -> m.getElementCount() > 0
                && m.getElement(0).getType() == com.tencent.TIMElemType.GroupTips));
    }

    @Test
    public void theCardOpenedAgainForAnotherGroupShowsThatGroup() {
        login("13900001353");
        ImSupport.Peer host = new ImSupport.Peer("群主");
        String first = GroupAndTopicRoutes.newGroup(server.store(), host.id(), "风光摄影", "photos/f.jpg", "", "").get("id").getAsString();
        String second = GroupAndTopicRoutes.newGroup(server.store(), host.id(), "人像摄影", "photos/p.jpg", "", "").get("id").getAsString();
        GroupCardActivity.start(ImSupport.host(), first, false);
        ActivityController<GroupCardActivity> card = openStarted(GroupCardActivity.class);
        TextView name = card.get().findViewById(R.id.tv_group_name);
        until(() -> "风光摄影".equals(name.getText().toString()));

        GroupCardActivity.start(ImSupport.host(), second, false);
        card.newIntent(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        until(() -> "人像摄影".equals(name.getText().toString()));
    }

    @Test
    public void aMemberCannotApplyAgainAndAFullGroupRefuses() {
        JsonObject me = login("13900001352");
        ImSupport.Peer host = new ImSupport.Peer("群主");
        JsonObject group = GroupAndTopicRoutes.newGroup(server.store(), host.id(), "小群", "photos/s.jpg", "", "");
        String groupId = group.get("id").getAsString();
        assertEquals(200, ImSupport.apiAs(me, "GET", "v1/group/apply/" + groupId + "?info=hi", null).get("state").getAsInt());
        assertEquals("你的申请正在等待群主处理",
                ImSupport.apiAs(me, "GET", "v1/group/apply/" + groupId + "?info=hi", null).get("msg").getAsString());
        ImSupport.Peer stranger = new ImSupport.Peer("路人");
        JsonObject refused = ImSupport.apiAs(stranger.user, "GET",
                "v1/group/apply_deal/" + groupId + "/" + me.get("id").getAsString() + "?kind=agree", null);
        assertEquals(403, refused.get("state").getAsInt());

        group.addProperty("max_members", 1);
        JsonObject full = ImSupport.apiAs(stranger.user, "GET", "v1/group/apply/" + groupId + "?info=hi", null);
        assertEquals("群组已满员", full.get("msg").getAsString());
    }
}
