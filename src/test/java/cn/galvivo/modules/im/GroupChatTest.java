package cn.galvivo.modules.im;

import static cn.galvivo.modules.im.ImSupport.login;
import static cn.galvivo.modules.im.ImSupport.openStarted;
import static cn.galvivo.modules.im.ImSupport.settle;
import static cn.galvivo.modules.im.ImSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.galvivo.R;
import cn.galvivo.application.ActManager;
import cn.galvivo.modules.im.ui.activity.ChatDetailActivity;
import cn.galvivo.modules.im.ui.activity.EditGroupDescActivity;
import cn.galvivo.modules.im.ui.activity.RedBagDetailActivity;
import cn.galvivo.modules.im.ui.activity.SendRedBagActivity;
import cn.galvivo.modules.main.ui.activity.H5Activity;
import cn.galvivo.stub.server.GroupAndTopicRoutes;
import cn.galvivo.stub.server.StubServer;
import cn.galvivo.testing.StubServerRunner;
import cn.galvivo.ui.activity.hanlder.ChatOpener;

import com.google.gson.JsonObject;
import com.tencent.ImCloud;
import com.tencent.TIMConversationType;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A group chat opened the way the group card opens it (ChatOpener, group kind): texts to
 * and from the other members, a red packet sent from the chat's input panel (SendRedBagActivity)
 * and a packet of another member claimed from its bubble (RedBagDetailActivity), and no recharge
 * question for a send screen left; the host editing the group's description.
 */
@RunWith(StubServerRunner.class)
public class GroupChatTest {
    private final StubServer server = StubServer.get();
    private final Application app = RuntimeEnvironment.getApplication();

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
    public void membersChatAndHandOutAndClaimRedPackets() {
        JsonObject me = login("13900001321");
        me.addProperty("diamond", 100);
        ImSupport.Peer host = new ImSupport.Peer("群主老李");
        host.user.addProperty("diamond", 50);
        JsonObject group = GroupAndTopicRoutes.newGroup(server.store(), host.id(), "摄影爱好者", "photos/g.jpg", "", "一起拍照");
        GroupAndTopicRoutes.addMember(group, me.get("id").getAsInt(), GroupAndTopicRoutes.MEMBER);
        String imGroup = group.get("im_group_id").getAsString();
        String groupId = group.get("id").getAsString();

        new ChatOpener(ImSupport.host()).openGroupChatOfKind(imGroup, "摄影爱好者", false);
        until(ImSupport::startedAny);
        ChatDetailActivity chat = openStarted(ChatDetailActivity.class).get();
        until(() -> server.lastCall("v1/group/status_bar") != null);
        settle();

        ((TextView) chat.findViewById(R.id.input)).setText("大家好");
        chat.findViewById(R.id.btn_send).performClick();
        until(() -> ImSupport.texts(host.received).contains("大家好"));
        host.send(TIMConversationType.Group, imGroup, "欢迎新朋友");
        RecyclerView list = chat.findViewById(R.id.list);
        until(() -> ImSupport.rowText(list, list.getAdapter().getItemCount() - 1).contains("欢迎新朋友"));

        // my red packet: from the input panel to the send screen
        chat.findViewById(R.id.ll_group_redbag).performClick();
        SendRedBagActivity send = openStarted(SendRedBagActivity.class).get();
        ((TextView) send.findViewById(R.id.et_input_money)).setText("10");
        ((TextView) send.findViewById(R.id.et_input_bag_count)).setText("2");
        send.findViewById(R.id.tv_send_red_bag).performClick();
        until(send::isFinishing);
        assertEquals("发送红包成功", ShadowToast.getTextOfLatestToast());
        assertEquals(90, me.get("diamond").getAsInt());
        until(() -> host.received.stream().anyMatch(m -> ImSupport.text(m).contains("\"redpack\"")));

        // the host's packet, claimed from its bubble
        JsonObject sent = ImSupport.apiAs(host.user, "POST", "v2/group/" + groupId + "/redpack/create",
                "{\"total\":6,\"num\":1,\"desc\":\"抢红包啦\"}");
        assertEquals(200, sent.get("state").getAsInt());
        until(() -> ImSupport.rowText(list, list.getAdapter().getItemCount() - 1).contains("抢红包啦"));
        RecyclerView.ViewHolder bag = ImSupport.row(list, list.getAdapter().getItemCount() - 1);
        bag.itemView.findViewById(R.id.leftMessage).performClick();
        until(ImSupport::startedAny);
        RedBagDetailActivity detail = openStarted(RedBagDetailActivity.class).get();
        detail.findViewById(R.id.iv_open_bag).performClick();
        until(() -> server.lastCall("v1/group/" + groupId + "/redpack/open") != null);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(96, me.get("diamond").getAsInt());
        Intent gain = shadowOf(app).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), gain.getComponent().getClassName());
        until(() -> host.received.stream().anyMatch(m -> ImSupport.text(m).contains("\"redpack_gain\"")));
    }

    @Test
    public void aLowBalanceAnswerForASendScreenLeftAsksNothing() {
        JsonObject me = login("13900001323");
        String groupId = GroupAndTopicRoutes.newGroup(server.store(), me.get("id").getAsInt(), "钓鱼群", "photos/f.jpg", "", "周末出发").get("id").getAsString();
        SendRedBagActivity.start(ImSupport.host(), groupId, 1, true, false);
        ActivityController<SendRedBagActivity> screen = openStarted(SendRedBagActivity.class);
        ((TextView) screen.get().findViewById(R.id.et_input_money)).setText("10");
        ((TextView) screen.get().findViewById(R.id.et_input_bag_count)).setText("1");
        screen.get().findViewById(R.id.tv_send_red_bag).performClick();
        screen.pause().stop().destroy();
        until(() -> server.lastCall("v2/group/" + groupId + "/redpack/create") != null);
        settle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void onlyTheHostChangesTheDescription() {
        JsonObject me = login("13900001322");
        JsonObject group = GroupAndTopicRoutes.newGroup(server.store(), me.get("id").getAsInt(), "读书会", "photos/b.jpg", "", "每周一本");
        String groupId = group.get("id").getAsString();

        EditGroupDescActivity.start(ImSupport.host(), groupId, "每周一本", false);
        EditGroupDescActivity edit = openStarted(EditGroupDescActivity.class).get();
        ((TextView) edit.findViewById(R.id.et_input_group_desc)).setText("每周一本，周日线上分享");
        edit.findViewById(com.moxin.caipai.R.id.topBarRightBtn).performClick();
        until(edit::isFinishing);
        assertEquals("每周一本，周日线上分享", group.get("desc").getAsString());

        ImSupport.Peer member = new ImSupport.Peer("成员");
        GroupAndTopicRoutes.addMember(group, member.id(), GroupAndTopicRoutes.MEMBER);
        JsonObject refused = ImSupport.apiAs(member.user, "POST", "v1/group/" + groupId + "/edit_desc", "{\"desc\":\"改掉\"}");
        assertEquals(403, refused.get("state").getAsInt());
        assertEquals("每周一本，周日线上分享", group.get("desc").getAsString());
    }
}
